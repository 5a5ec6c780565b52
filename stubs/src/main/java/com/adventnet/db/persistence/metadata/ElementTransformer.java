// Stand-in for the outside persistence framework's ElementTransformer: the data dictionary of a file, read as
// DataDictionaryParser reads it.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;

import java.net.URL;

public final class ElementTransformer {

    private ElementTransformer() {
    }

    public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
        return DataDictionaryParser.getDataDictionary(url);
    }
}
