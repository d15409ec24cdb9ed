/*
 * Keeps favorite map points in the "FAVORITE" shared preferences. Each entry's key is the point id
 * as a decimal string, and its value is the icon name, x and y joined by "/". toggleFavorite picks
 * add or remove by testing whether that key holds a non-empty string. addFavorite and
 * removeFavorite also swap the button's top drawable and tint and show a toast. isFavorite uses
 * the same emptiness test, and getFavorites parses every stored entry back into a MapFeature.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.widget.Button;
import android.widget.Toast;

import com.rallevia.core.MapPos;

import app.feature.MapFeature;

import java.util.ArrayList;
import java.util.Map;

import org.zenvevex.map.traffic.mashhad.R;

public class FavoriteUtils
{
  public static void toggleFavorite(final Context context, final MapFeature feature, final Button button)
  {
    SharedPreferences pref = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
    // A missing key reads back as the "" default, so a point never stored goes to addFavorite.
    if (pref.getString(feature.getPointId() + "", "").equals(""))
    {
      addFavorite(context, feature, button);
    }
    else
    {
      removeFavorite(context, feature, button);
    }
  }

  public static void addFavorite(final Context context, final MapFeature feature, final Button button)
  {
    SharedPreferences pref = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
    SharedPreferences.Editor edt = pref.edit();
    // The value is written as icon/x/y, for example "cafe/12.5/34.0", which is the layout that
    // getFavorites splits on "/".
    edt.putString(feature.getPointId() + "", feature.getIconName() + "/" + feature.getPosition().getX() + "/" + feature.getPosition().getY());
    edt.apply();

    button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.ic_list_remove_black_24dp), null, null);
    // Index 1 is the top drawable set on the line above. mutate() gives it its own state, so the
    // tint does not spread to other users of the same drawable.
    button.getCompoundDrawables()[1].mutate().setColorFilter(context.getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
    Toast.makeText(context, context.getString(org.zenvevex.map.traffic.mashhad.R.string.favored), Toast.LENGTH_SHORT).show();
  }

  public static void removeFavorite(final Context context, final MapFeature feature, final Button button)
  {
    SharedPreferences pref = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
    SharedPreferences.Editor edt = pref.edit();
    // Removing the key, rather than storing "", makes isFavorite and toggleFavorite treat the
    // point as absent.
    edt.remove(feature.getPointId() + "");
    edt.apply();

    button.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.ic_list_add_black_24dp), null, null);
    button.getCompoundDrawables()[1].mutate().setColorFilter(context.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    Toast.makeText(context, context.getString(org.zenvevex.map.traffic.mashhad.R.string.unfavored), Toast.LENGTH_SHORT).show();
  }

  public static boolean isFavorite(final Context context, final int pointId)
  {
    SharedPreferences pref = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
    // The key is built the same way as in addFavorite: the int id followed by "".
    return !pref.getString(pointId + "", "").equals("");
  }

  public static ArrayList<MapFeature> getFavorites(final Context context)
  {
    ArrayList<MapFeature> features = new ArrayList<>();
    SharedPreferences favePref = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
    for (Map.Entry<String, ?> e : favePref.getAll().entrySet())
    {
      // Every entry in this preferences file is read as an icon/x/y string, and its key is parsed
      // back to the int point id.
      final String[] vals = e.getValue().toString().split("/");
      final String iconName = vals[0];
      final double x = Double.parseDouble(vals[1]);
      final double y = Double.parseDouble(vals[2]);
      MapPos pos = new MapPos(x, y);
      // Only the id, position and icon name are restored; the other text fields are set to empty
      // strings.
      features.add(new MapFeature(Integer.parseInt(e.getKey()), pos, "", "", iconName, ""));
    }
    return features;
  }
}
