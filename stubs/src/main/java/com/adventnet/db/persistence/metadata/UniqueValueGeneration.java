// Stand-in for the outside persistence framework's UniqueValueGeneration: marks a column whose
// value the database generates on insert (an identity column here).
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {

    private String generatorName;

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }
}
