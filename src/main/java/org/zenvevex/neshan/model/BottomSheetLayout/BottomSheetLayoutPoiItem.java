package org.zenvevex.neshan.model.BottomSheetLayout;

import app.feature.MapFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.collection.ArrayMap;

/**
 * Data for a point of interest sheet; number, address and layerType stay null until set, and
 * detailMap uses ArrayMap.
 */
public class BottomSheetLayoutPoiItem {
    public MapFeature poi;
    public String number = null;
    public String address = null;
    public String layerType = null;
    public String icon;
    public String iconColor;
    public List<String> detail = new ArrayList<>();
    public Map<String, String> detailMap = new ArrayMap<>();
}
