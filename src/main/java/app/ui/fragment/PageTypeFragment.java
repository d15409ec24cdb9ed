/*
 * Shows a static right-to-left text page in a WebView. onCreate reads the type argument,
 * readAboutHtml loads the matching HTML asset, and createAboutView wraps it in a document that
 * loads the app font from the asset folder through @font-face and justifies the text.
 */
package app.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

import org.zenvevex.map.traffic.mashhad.R;

public class PageTypeFragment extends Fragment
{
    public int type;

    public final View createAboutView(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.fragment_about, null);

        // Pass text to WebView.
        WebView aboutWebView = view.findViewById(R.id.aboutWebView);

        String html = "";
        try
        {
            // A failed read leaves html empty, so a styled but blank page still loads.
            html = readAboutHtml(type);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        html = "<html><head><style type=\"text/css\">" +
                "@font-face {font-family: MyFont;src: url(\"file:///android_asset/" + getResources().getString(R.string.font_path) + "\")} body {" +
                "font-family: MyFont;font-size: 14px;direction:rtl;text-align: justify; padding:20px%}</style></head><body dir=\"rtl\">" + html + "</body></html>";
        // From API 19 the charset is also given in the MIME type string.
        if (Build.VERSION.SDK_INT >= 19)
        {
            aboutWebView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
        }
        else
            aboutWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        return view;
    }

    public final String readAboutHtml(int type) throws IOException
    {
        String aboutFileName = "";
        // Type numbers map in reverse to file names: 1 reads about/3.html and 3 reads
        // about/1.html; any other type leaves the name empty.
        switch (type)
        {
            case 1:
                aboutFileName = "about/3.html";
                break;
            case 2:
                aboutFileName = "about/2.html";
                break;
            case 3:
                aboutFileName = "about/1.html";
                break;
        }

        // Read HTML file from /assets folder.
        InputStream is = getActivity().getAssets().open(aboutFileName);

        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);

        is.close();

        return new String(buffer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing type key reads as 0, which matches no page.
        this.type = this.getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return createAboutView(inflater);
    }
}
