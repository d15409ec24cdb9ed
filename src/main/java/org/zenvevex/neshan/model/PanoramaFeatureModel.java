/*
 * Parses panorama feature data from JSON text: pars reads one object into a new model, and
 * parsArray walks a JSON array and passes each element back through pars as text. Every key is
 * required, so a missing or mistyped key throws JSONException, and parsArray then returns no
 * partial list.
 */
package org.zenvevex.neshan.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanoramaFeatureModel {
    public int Altitude,ID,StrokeDashValue,Code;
    public double Angle,CenterX,CenterY,Distance;
    public String GUID,TimeStamp,CD;


    public static PanoramaFeatureModel pars(String jsonString) throws JSONException {
        JSONObject json=new JSONObject(jsonString);
        PanoramaFeatureModel panoramaFeatureModel=new PanoramaFeatureModel();
        // getInt on a number with a fraction truncates it, so an Altitude of 12.7 yields 12.
        panoramaFeatureModel.Altitude=json.getInt("Altitude");
        panoramaFeatureModel.Angle=json.getDouble("Angle");
        panoramaFeatureModel.CenterX=json.getDouble("CenterX");
        panoramaFeatureModel.CenterY=json.getDouble("CenterY");
        panoramaFeatureModel.Code=json.getInt("Code");
        panoramaFeatureModel.Distance=json.getDouble("Distance");
        panoramaFeatureModel.GUID=json.getString("GUID");
        panoramaFeatureModel.ID=json.getInt("ID");
        panoramaFeatureModel.StrokeDashValue=json.getInt("StrokeDashValue");
        // Two keys differ from their fields: TStamp fills TimeStamp and lower-case cd fills CD.
        panoramaFeatureModel.TimeStamp=json.getString("TStamp");
        panoramaFeatureModel.CD=json.getString("cd");

        return panoramaFeatureModel;
    }

    public static List<PanoramaFeatureModel> parsArray(String jsonStringArray) throws JSONException {
        List<PanoramaFeatureModel> panoramaFeatureModelList=new ArrayList<>();
        JSONArray jsonArray=new JSONArray(jsonStringArray);
        for(int i=0;i<jsonArray.length();i++){
            // String.valueOf turns each element back into JSON text for pars to parse again; an
            // element that is not an object, such as a bare number, fails in the JSONObject
            // constructor.
            panoramaFeatureModelList.add(pars(String.valueOf(jsonArray.get(i))));
        }
        return panoramaFeatureModelList;
    }

    @Override
    public String toString() {
        return "FeatureModel{" +
                "Altitude=" + Altitude +
                ", Angle=" + Angle +
                ", CenterX=" + CenterX +
                ", CenterY=" + CenterY +
                ", Code=" + Code +
                ", Distance=" + Distance +
                ", GUID='" + GUID + '\'' +
                ", ID=" + ID +
                ", StrokeDashValue=" + StrokeDashValue +
                ", TimeStamp='" + TimeStamp + '\'' +
                ", CD='" + CD + '\'' +
                '}';
    }
}
