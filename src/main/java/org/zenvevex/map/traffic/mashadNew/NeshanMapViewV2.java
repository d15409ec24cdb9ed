/*
 * Map view whose routing requests carry the module NativeV2: the setRoutingModule override appends
 * that name/value pair to the post parameter list it receives.
 */
package org.zenvevex.map.traffic.mashadNew;

import android.content.Context;
import android.util.AttributeSet;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.zenvevex.neshan.NeshanMapView;

public class NeshanMapViewV2 extends NeshanMapView {

    public NeshanMapViewV2(Context context, AttributeSet attrs) throws IOException {
        super(context, attrs);
    }

    @Override
    protected void setRoutingModule(ArrayList postParams) {
        postParams.add(new BasicNameValuePair("module", "NativeV2"));
    }
}
