/*
 * Shows street-level spherical panoramas. It posts the requested longitude, latitude and layer ids
 * as JSON to a panorama service, parses the reply into a result model, then downloads image tiles
 * for the returned feature at up to three zoom levels and joins multi-tile levels into one bitmap
 * for the spherical view. Network calls and parsing run on the io scheduler, and every image
 * update is applied on the main thread. Each subscription goes into one composite disposable that
 * is cleared when the activity stops. Two hotspots step to the next or previous feature code,
 * showing a cached medium image first and then requesting that location again, while the HQ button
 * toggles fetching the eight-tile top level.
 */
package org.zenvevex.neshan.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.collection.LruCache;

import panorama.PanoramaImage;
import panorama.PanoramaView;
import panorama.SphericalPanorama;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.model.PanoramaFeatureModel;
import org.zenvevex.neshan.model.PanoramaServerResultModel;

import app.map.geo.PanoramaMarker;

public class PanoramaActivity extends PanoramaView {

    public ImageButton ibAutoRotate, ibHQ;
    public ProgressBar pbLoad;
    /**
     * Toggled by the auto-rotate button and true while sensor-driven rotation is running.
     */
    public boolean active_auto_rotate = false;
    /**
     * When true, loads also fetch the z=2 eight-tile level, and a cached medium image no longer
     * ends a load early.
     */
    public boolean active_hq = false;
    public SphericalPanorama panoramaView;
    /**
     * Keyed by provider base plus the sphere provider path, feature CD and "&z=1", and holds
     * merged medium-quality images. The cache is not subclassed, so the default size of one per
     * entry applies and at most 20 images are kept.
     */
    public LruCache<String, Bitmap> bitmaps = new LruCache<>(20);
    /**
     * Maps a request JSON string to a reply body. A missing or empty value makes fetchPanoramaData
     * go to the network.
     */
    public Map<String, String> response_cache = new ArrayMap<>();
    /**
     * Code of the feature the user is on, or -1 until the first server reply sets it. Image
     * results for any other code are dropped.
     */
    public int current_pic_hq = -1;
    /**
     * Code the last HQ download was started for. An HQ click skips a new download when this
     * already equals current_pic_hq.
     */
    public int current_pic_hq_client = -1;
    /**
     * Layer ids sent with every location request, set in initViews.
     */
    public int[] initLayers;
    /**
     * Features from the latest server reply, searched by Code when a hotspot is tapped.
     */
    public List<PanoramaFeatureModel> features;
    /**
     * Base URL of the image provider from the latest reply. Tile URLs append the sphere provider
     * path and query to it.
     */
    public String panoProvider;
    /**
     * Gathers every subscription so onStop can cancel pending downloads with one call.
     */
    public CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Predicate for the HQ stream's filter. The flatMap before it already turns a failed merge
     * into an empty Observable.
     */
    public static boolean isNotNull(Bitmap bitmap) {
        return bitmap != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These three calls use panoramaView, ibHQ and ibAutoRotate, which initViews assigns, so
        // the views must already be built when super.onCreate returns.
        loadInitialLocation();
        tintHqButton();
        setListeners();
    }

    /**
     * Looks up the overlay controls and builds the spherical panorama with two hotspot markers.
     * They share the hotspot image and size and differ only in the second position value, 0 or
     * 180. Their ids 1 and 2 are the ids changepano maps to the next and the previous feature.
     */
    public final void initViews(ViewGroup group) {
        ibAutoRotate = group.findViewById(R.id.ibAutoRotate);
        ibHQ = group.findViewById(R.id.ibHQ);
        ImageButton ibMore = group.findViewById(R.id.ibMore);
        pbLoad = group.findViewById(R.id.pbLoad);
        panoramaView = new SphericalPanorama();
        PanoramaMarker marker = new PanoramaMarker(this, 1L, new PanoramaImage(BitmapFactory.decodeResource(getResources(), R.raw.hotspot)), -20.0F, 0.0F, 0.05f, 0.05f);
        PanoramaMarker marker2 = new PanoramaMarker(this, 2L, new PanoramaImage(BitmapFactory.decodeResource(getResources(), R.raw.hotspot)), -20.0F, 180.0F, 0.05f, 0.05f);
        panoramaView.addHotspot(marker);
        panoramaView.addHotspot(marker2);
        // The camera's field of view starts at 55 and is limited to the range 40 to 110.
        panoramaView.getCamera().setInitialFov(55.0F);
        panoramaView.getCamera().setFovRange(40.0F, 110.0F);
        initLayers = new int[]{661};
    }

    /**
     * Wires the two toggle buttons. It is called from onCreate after initViews has assigned them.
     */
    public final void setListeners() {
        ibAutoRotate.setOnClickListener(this::onAutoRotateClick);
        ibHQ.setOnClickListener(this::onHqClick);
    }

    /**
     * x is longitude and y latitude. Besides building the JSON body {lng, lat, layers}, it sets
     * the activity result to RESULT_OK with the same coordinates and the tag PANORAMA, so the
     * caller gets the last location requested even if the user leaves before loading ends.
     */
    public final void requestLocation(double x, double y, int[] layers) {
        try {
            JSONArray jlayer = new JSONArray();
            for (int layer : layers) {
                jlayer.put(layer);
            }
            JSONObject request = new JSONObject();
            request.put("lng", x);
            request.put("lat", y);
            request.put("layers", jlayer);

            Intent intent = new Intent();
            intent.putExtra("lng", x);
            intent.putExtra("lat", y);
            intent.putExtra("tag", "PANORAMA");
            setResult(RESULT_OK, intent);
            loadPanorama(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the medium image of feature cd from the cache, when present, before any network reply
     * arrives. It records key as the current code, so results for other features are ignored from
     * then on.
     */
    public final void showCachedPanorama(String cd, int key) {
        // With panoProvider "P" and cd "abc" the key is "PPanoSphereProvider.ashx?cd=abc&z=1", the
        // same format loadPanorama and the prefetch use.
        Bitmap b = bitmaps.get(panoProvider + "PanoSphereProvider.ashx?cd=" + cd + "&z=" + "1");
        current_pic_hq = key;
        if (b != null) {
            panoramaView.setImage(new PanoramaImage(b, false));
        }
    }

    /**
     * Flips active_auto_rotate by XOR assignment and tests the new value. When the value becomes
     * true, sensor rotation starts and the icon switches to its off image.
     */
    private void onAutoRotateClick(View view) {
        if (active_auto_rotate ^= true) {
            startSensorialRotation();
            ibAutoRotate.setImageResource(R.drawable.ic_auto_rotate_off_white_36dp);
        } else {
            stopSensorialRotation();
            ibAutoRotate.setImageResource(R.drawable.ic_auto_rotate_on_white_36dp);
        }
    }

    /**
     * Toggles HQ mode, tinting the button white while on and dark gray while off. Turning it on
     * downloads the z=2 level of the feature whose CD is stored in ibHQ's tag, unless that level
     * was already requested for the current feature. Turning it off cancels nothing and only
     * changes how later loads behave.
     */
    private void onHqClick(View view) {
        if (active_hq ^= true) {
            ibHQ.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            // Example: after HQ was fetched for code 7, switching HQ off and on again while still
            // on code 7 skips the download, but moving to code 8 and switching it on fetches
            // again.
            if (current_pic_hq_client == -1 || current_pic_hq_client != current_pic_hq) {
                current_pic_hq_client = current_pic_hq;
                // Eight zoom-2 URLs in column order x=0..3, each with rows y=0 and y=1. This order
                // matches the column-major layout mergeEightBitmaps draws.
                Observable
                        .just(new String[]{
                                String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + "PanoSphereProvider.ashx?cd=", ibHQ.getTag(), 0, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + "PanoSphereProvider.ashx?cd=", ibHQ.getTag(), 0, 1, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + "PanoSphereProvider.ashx?cd=", ibHQ.getTag(), 1, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + "PanoSphereProvider.ashx?cd=", ibHQ.getTag(), 1, 1, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + "PanoSphereProvider.ashx?cd=", ibHQ.getTag(), 2, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + "PanoSphereProvider.ashx?cd=", ibHQ.getTag(), 2, 1, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + "PanoSphereProvider.ashx?cd=", ibHQ.getTag(), 3, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + "PanoSphereProvider.ashx?cd=", ibHQ.getTag(), 3, 1, 2)
                        })
                        .subscribeOn(Schedulers.io())
                        .flatMap(pics -> {
                            // Tiles are fetched one after another on the io thread. A failed tile
                            // is null, so the merge returns null and nothing is emitted.
                            Bitmap p0 = downloadBitmap(pics[0]);
                            Bitmap p1 = downloadBitmap(pics[1]);
                            Bitmap p2 = downloadBitmap(pics[2]);
                            Bitmap p3 = downloadBitmap(pics[3]);
                            Bitmap p4 = downloadBitmap(pics[4]);
                            Bitmap p5 = downloadBitmap(pics[5]);
                            Bitmap p6 = downloadBitmap(pics[6]);
                            Bitmap p7 = downloadBitmap(pics[7]);

                            Bitmap merged = mergeEightBitmaps(p0, p1, p2, p3, p4, p5, p6, p7);
                            return merged == null ? Observable.<Bitmap>empty() : Observable.just(merged);
                        })
                        .filter(PanoramaActivity::isNotNull)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Bitmap>() {
                            @Override
                            public void onComplete() {
                                pbLoad.setVisibility(View.GONE);
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                                // Registering the disposable lets onStop cancel the download. The
                                // spinner shows until completion.
                                compositeDisposable.add(d);
                                pbLoad.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Resetting the flag makes the next click turn HQ on again.
                                active_hq = false;
                                Toast.makeText(PanoramaActivity.this, "خطا در دریافت", Toast.LENGTH_SHORT).show();
                                ibHQ.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                            }

                            @Override
                            public void onNext(Bitmap b) {
                                // The merged image is shown only if the user is still on the
                                // feature it was requested for, or no feature code is known yet.
                                if (current_pic_hq == -1 || current_pic_hq == current_pic_hq_client)
                                    panoramaView.setImage(new PanoramaImage(b, false));
                            }
                        });
            }
        } else {
            ibHQ.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        }
    }

    /**
     * Fetches the server reply for request, parses it and shows images for the returned feature on
     * the main thread. defer postpones the network call until subscription, so it runs on the io
     * scheduler instead of the caller's thread.
     */
    public final void loadPanorama(JSONObject request) {
        Observable
                .defer(() -> fetchPanoramaData(request.toString()))
                .subscribeOn(Schedulers.io())
                .map(PanoramaServerResultModel::pars)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PanoramaServerResultModel>() {

                    // Downloads one tile, two tiles side by side or a 4x2 tile grid and merges them.
                    private ObservableSource<Bitmap> downloadPanorama(String[] pics) {
                        // Runs on an io thread inside flatMap. It returns an empty Observable
                        // instead of null because RxJava 2 does not allow null items.
                        if (pics.length == 1) {
                            Bitmap bmp = downloadBitmap(pics[0]);
                            return bmp == null ? Observable.empty() : Observable.just(bmp);
                        } else if (pics.length == 2) {
                            Bitmap bmp = mergeTwoBitmaps(downloadBitmap(pics[0]), downloadBitmap(pics[1]));
                            return bmp == null ? Observable.empty() : Observable.just(bmp);
                        } else if (pics.length == 8) {
                            Bitmap p0 = downloadBitmap(pics[0]);
                            Bitmap p1 = downloadBitmap(pics[1]);
                            Bitmap p2 = downloadBitmap(pics[2]);
                            Bitmap p3 = downloadBitmap(pics[3]);
                            Bitmap p4 = downloadBitmap(pics[4]);
                            Bitmap p5 = downloadBitmap(pics[5]);
                            Bitmap p6 = downloadBitmap(pics[6]);
                            Bitmap p7 = downloadBitmap(pics[7]);
                            Bitmap bmp = mergeEightBitmaps(p0, p1, p2, p3, p4, p5, p6, p7);
                            return bmp == null ? Observable.empty() : Observable.just(bmp);
                        }

                        return Observable.empty();

                    }

                    // Low and medium quality are only requested when nothing is cached; high quality only in HQ mode.
                    private void emitUrls(Bitmap cached, String[] lowUrl, String[] mediumUrl, String[] highUrl, ObservableEmitter<String[]> urls) {
                        if (cached == null) {
                            urls.onNext(lowUrl);
                            urls.onNext(mediumUrl);
                        }
                        if (active_hq)
                            urls.onNext(highUrl);
                        // Completing after the last level lets the download chain complete, and
                        // that completion starts the prefetch of the other features.
                        urls.onComplete();
                    }

                    // Only hides the spinner. It is used when a cached image makes further
                    // downloads unnecessary.
                    private void hideProgress() {
                        pbLoad.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                        // The spinner is hidden either by the cached-image shortcut in onNext or
                        // when the tile downloads complete.
                        pbLoad.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed fetch or parse closes the activity after a short error toast.
                        // The result set earlier by requestLocation stays in place.
                        e.printStackTrace();
                        Toast.makeText(PanoramaActivity.this, "خطا در دریافت تصاویر", Toast.LENGTH_SHORT).show();
                        PanoramaActivity.this.finish();
                    }

                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onNext(PanoramaServerResultModel serverResult) {
                        // Takes the feature list and provider from the newest reply and stores the
                        // feature's CD on the HQ button, so a later HQ click fetches tiles for it.
                        features = serverResult.features;
                        panoProvider = serverResult.panoProvider;
                        ibHQ.setTag(serverResult.feature.CD);
                        String serverPanoramaProvider = serverResult.panoProvider + "PanoSphereProvider.ashx?cd=";
                        // Only the first reply sets the current code. After that,
                        // showCachedPanorama sets it when the user navigates, so a reply for an
                        // older location cannot take it over.
                        if (current_pic_hq == -1) {
                            current_pic_hq = serverResult.feature.Code;
                        }
                        Bitmap bitmap = bitmaps.get(serverPanoramaProvider + serverResult.feature.CD + "&z=" + "1");
                        // A cached medium image is shown at once, and outside HQ mode nothing more
                        // is needed. runOnUiThread runs hideProgress immediately because onNext is
                        // already on the main thread.
                        if (bitmap != null) {
                            panoramaView.setImage(new PanoramaImage(bitmap, false));
                            if (!active_hq) {
                                PanoramaActivity.this.runOnUiThread(this::hideProgress);
                                return;
                            }
                        }
                        // Zoom 0 is one tile, zoom 1 is two tiles side by side along x, and zoom 2
                        // is eight tiles in four columns x and two rows y.
                        String[] lowUrl = new String[]{
                                String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, serverResult.feature.CD, 0, 0, 0)
                        };
                        String[] mediumUrl = new String[]{
                                String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, serverResult.feature.CD, 0, 0, 1),
                                String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, serverResult.feature.CD, 1, 0, 1)
                        };
                        String[] highUrl = new String[]{
                                String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, serverResult.feature.CD, 0, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, serverResult.feature.CD, 0, 1, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, serverResult.feature.CD, 1, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, serverResult.feature.CD, 1, 1, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, serverResult.feature.CD, 2, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, serverResult.feature.CD, 2, 1, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, serverResult.feature.CD, 3, 0, 2),
                                String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, serverResult.feature.CD, 3, 1, 2)

                        };
                        // Levels are emitted low to high. Each download blocks inside flatMap's
                        // mapper on the single io thread, so images arrive in that order and each
                        // sharper level replaces the one before it.
                        Observable
                                .create((ObservableEmitter<String[]> em) -> emitUrls(bitmap, lowUrl, mediumUrl, highUrl, em))
                                .subscribeOn(Schedulers.io())
                                .flatMap(this::downloadPanorama)
                                .filter(result -> result != null)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Bitmap>() {
                                    @Override
                                    public void onComplete() {
                                        // The spinner ends once every level has been shown. The
                                        // prefetch below then fills the cache that
                                        // showCachedPanorama and later onNext calls read.
                                        pbLoad.setVisibility(View.GONE);
                                        // Prefetches the medium quality image of every feature into the cache.
                                        Observable.fromArray(serverResult.features.toArray()).subscribeOn(Schedulers.io()).subscribe(new Observer<Object>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {
                                                compositeDisposable.add(d);
                                            }

                                            @Override
                                            public void onNext(Object o) {
                                                String serverPanoramaProvider = serverResult.panoProvider + "PanoSphereProvider.ashx?cd=";
                                                PanoramaFeatureModel feature = (PanoramaFeatureModel) o;
                                                Bitmap bitmap = bitmaps.get(serverPanoramaProvider + feature.CD + "&z=" + "1");
                                                // Features already cached are skipped, and a new
                                                // pair is stored under the same z=1 key format used
                                                // for lookups.
                                                if (bitmap == null) {

                                                    Bitmap p0 = downloadBitmap(String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, feature.CD, 0, 0, 1));
                                                    Bitmap p1 = downloadBitmap(String.format("%s%s&x=%d&y=%d&z=%d", serverPanoramaProvider, feature.CD, 1, 0, 1));
                                                    // mergeTwoBitmaps returns null if either half
                                                    // failed, so a partial image is never cached.
                                                    bitmap = mergeTwoBitmaps(p0, p1);

                                                    if (bitmap != null)
                                                        bitmaps.put(serverPanoramaProvider + feature.CD + "&z=" + "1", bitmap);

                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // Prefetch failures are only logged, and the
                                                // panorama on screen is unaffected.
                                                e.printStackTrace();
                                            }

                                            @Override
                                            public void onComplete() {

                                            }
                                        });
                                    }

                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        compositeDisposable.add(d);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // The image already on screen stays, and only a toast
                                        // reports the failure.
                                        e.printStackTrace();
                                        Toast.makeText(PanoramaActivity.this, "خطا در دریافت", Toast.LENGTH_SHORT).show();

                                    }

                                    @Override
                                    public void onNext(Bitmap result) {
                                        // Drops images for a feature the user has already left
                                        // through the hotspots.
                                        if (current_pic_hq == -1 || current_pic_hq == serverResult.feature.Code)
                                            panoramaView.setImage(new PanoramaImage(result, false));
                                    }
                                });
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Returns the reply body for request as an Observable. It comes from response_cache when that
     * holds a non-empty entry, otherwise from a blocking POST of the JSON with a 20 s connect and
     * 30 s read timeout. It must run off the main thread, which the io scheduler in loadPanorama
     * provides. An IOException becomes an error Observable so it reaches onError.
     */
    public final ObservableSource<? extends String> fetchPanoramaData(String request) {
        try {
            String result = response_cache.get(request);
            if (result == null || result.length() == 0) {
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                // BODY level logs the full request and reply bodies.
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .readTimeout(30L, TimeUnit.SECONDS)
                        .connectTimeout(20L, TimeUnit.SECONDS)
                        .addInterceptor(loggingInterceptor)
                        .build();

                // execute blocks the calling thread until the reply arrives or a timeout fires.
                Response response = client.newCall(
                        new Request.Builder()
                                .url("http://panorama-service.example:8104/PanoService/GetPanoDataInLayers?prefetch=true&fillxml=false")
                                .post(RequestBody.create(MEDIA_TYPE_JSON, request))
                                .build()
                ).execute();
                return response == null || !response.isSuccessful() || response.body() == null ? null : Observable.just(response.body().string());
            } else
                return Observable.just(result);
        } catch (IOException e) {
            return Observable.error(e);
        }
    }

    /**
     * Fetches and decodes one image. An IOException is logged and null is returned, and
     * decodeStream also returns null for data it cannot decode. The merge helpers treat either
     * case as a missing tile.
     */
    public final Bitmap downloadBitmap(String url) {
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            InputStream is = conn.getInputStream();
            return BitmapFactory.decodeStream(is);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins two equal-size halves side by side into a new ARGB_8888 bitmap twice the first one's
     * width, or returns null if either half is missing. Both inputs are recycled, so callers must
     * not use them afterwards.
     */
    public final Bitmap mergeTwoBitmaps(Bitmap... bitmaps) {
        if (bitmaps == null || bitmaps.length != 2 || bitmaps[0] == null || bitmaps[1] == null)
            return null;
        // Example: two 512x512 halves give a 1024x512 result, with the second drawn at x=512.
        int picW = bitmaps[0].getWidth() * 2;
        Bitmap bmp = Bitmap.createBitmap(picW, bitmaps[0].getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();

        canvas.drawBitmap(bitmaps[0], 0f, 0f, paint);
        canvas.drawBitmap(bitmaps[1], picW / 2, 0f, paint);
        for (Bitmap b : bitmaps)
            if (b != null)
                b.recycle();
        return bmp;
    }

    // Tiles are laid out as a grid of four columns and two rows.
    public final Bitmap mergeEightBitmaps(Bitmap... bitmaps) {
        if (bitmaps == null || bitmaps.length != 8 || bitmaps[0] == null || bitmaps[1] == null || bitmaps[2] == null || bitmaps[3] == null || bitmaps[4] == null || bitmaps[5] == null || bitmaps[6] == null || bitmaps[7] == null)
            return null;
        // Example: 512x512 tiles give a 2048x1024 image. Tile i goes to column i/2 at x =
        // 512*(i/2) and to row i%2 at y = 0 or 512, so the even tiles form the top row.
        int picW = bitmaps[0].getWidth() * 4;
        int picH = bitmaps[0].getHeight() * 2;
        Bitmap bmp = Bitmap.createBitmap(picW, picH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();

        canvas.drawBitmap(bitmaps[0], 0f, 0f, paint);
        canvas.drawBitmap(bitmaps[1], 0f, picH / 2, paint);

        canvas.drawBitmap(bitmaps[2], picW * .25f, 0f, paint);
        canvas.drawBitmap(bitmaps[3], picW * .25f, picH / 2, paint);

        canvas.drawBitmap(bitmaps[4], picW * .5f, 0f, paint);
        canvas.drawBitmap(bitmaps[5], picW * .5f, picH / 2, paint);

        canvas.drawBitmap(bitmaps[6], picW * .75f, 0f, paint);
        canvas.drawBitmap(bitmaps[7], picW * .75f, picH / 2, paint);

        // Inputs are recycled to free their pixel memory at once and are unusable after this call.
        for (Bitmap b : bitmaps)
            if (b != null)
                b.recycle();
        return bmp;
    }


    // Hotspot 1 moves to the next panorama, hotspot 2 to the previous one.
    public void changepano(final long id) {
        // Posted to the UI thread because it changes the view and the shared state that the load
        // observers read.
        runOnUiThread(() -> {
            // Any id other than 1 or 2 leaves rcp at 0. Example: on code 7, id 1 looks for code 8
            // and id 2 looks for code 6.
            int rcp = 0;
            if (id == 1) {
                rcp = current_pic_hq + 1;
            } else if (id == 2) {
                rcp = current_pic_hq - 1;
            }
            if (features != null) {
                for (PanoramaFeatureModel feature : features) {
                    if (feature.Code == rcp) {
                        // The cached image is shown first. A new request for that feature's centre
                        // then brings its tiles and a fresh feature list.
                        showCachedPanorama(feature.CD, feature.Code);
                        requestLocation(feature.CenterX, feature.CenterY, initLayers);
                    }
                }
            }

        });


    }


    @Override
    public View onContentViewCreated(View contentView) {
        // Puts the panorama's content view at index 0 of the overlay layout, so the controls from
        // activity_panorama draw above it, and builds the views before passing the new root on.
        ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_panorama, null);
        rootView.addView(contentView, 0);
        initViews(rootView);
        return super.onContentViewCreated(rootView);
    }

    @Override
    public void onStop() {
        // clear disposes every pending subscription but keeps the container usable, so loads
        // started after the activity returns are still tracked.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.clear();
        }
        super.onStop();
    }

    /**
     * Hands the view built in initViews to the base class, then loads the location passed in the
     * intent extras. A missing coordinate defaults to 0.
     */
    public final void loadInitialLocation() {
        setPanorama(panoramaView);
        requestLocation(getIntent().getExtras().getDouble("lng", 0d), getIntent().getExtras().getDouble("lat", 0d), initLayers);
    }

    public final void tintHqButton() {
        // The initial gray tint marks HQ as off. The click handler later uses white for on and
        // dark gray for off.
        ibHQ.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
    }
}
