// Stand-in for the outside persistence framework's Range: the rows of a select to return, from a
// 0-based start index, at most numOfRows of them (Integer.MAX_VALUE for all the rest).
package com.adventnet.ds.query;

public class Range {

    private final int startIndex;
    private final int numOfRows;

    public Range(int startIndex, int numOfRows) {
        this.startIndex = startIndex;
        this.numOfRows = numOfRows;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumOfRows() {
        return numOfRows;
    }
}
