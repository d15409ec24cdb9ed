/*
 * Parses a panorama server reply into one main feature, a list of features and a provider name,
 * handing the feature parts to PanoramaFeatureModel. A missing Feature, Features or PanoProvider
 * key throws JSONException and no result is returned.
 */
package org.zenvevex.neshan.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoramaServerResultModel {
    public PanoramaFeatureModel feature;
    public List<PanoramaFeatureModel> features;
    public String panoProvider;

    public static PanoramaServerResultModel pars(String jsonString) throws JSONException {
        JSONObject jsonObject=new JSONObject(jsonString);

        PanoramaServerResultModel panoramaServerResultModel=new PanoramaServerResultModel();

        // Feature is passed to pars and Features to parsArray as text, so each is parsed a second
        // time into its own JSON object or array.
        panoramaServerResultModel.feature=PanoramaFeatureModel.pars(jsonObject.getString("Feature"));

        panoramaServerResultModel.features=PanoramaFeatureModel.parsArray(jsonObject.getString("Features"));

        panoramaServerResultModel.panoProvider=jsonObject.getString("PanoProvider");

        return panoramaServerResultModel;
    }

    @Override
    public String toString() {
        return "PanoramaServerResultModel{" +
                "feature=" + feature +
                ", features=" + features +
                ", panoProvider='" + panoProvider + '\'' +
                '}';
    }
}
