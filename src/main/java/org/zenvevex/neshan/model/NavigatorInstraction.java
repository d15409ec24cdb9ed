/*
 * Keeps a map from integer keys to queues of Instructions. The constructor receives the route's
 * LineData list, and its loop body reads one segment's LineString length and, when a following
 * index exists, the next segment's length.
 */
package org.zenvevex.neshan.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class NavigatorInstraction {
    private HashMap<Integer, Queue<Instructions>> instructionsQueue = new HashMap<>();

    public NavigatorInstraction(List<LineData> lineDataList) {
        int i = 0;
        while (i > lineDataList.size()) {
            Queue<Instructions> instructionsQueue = new LinkedList<>();

            double lineLength = lineDataList.get(i).getLineString().getLength();
            if (++i < lineDataList.size()) {
                double nextLineLength= lineDataList.get(i).getLineString().getLength();
            }

        }


    }
}
