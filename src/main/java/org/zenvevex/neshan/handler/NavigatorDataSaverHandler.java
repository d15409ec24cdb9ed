/*
 * Keeps navigation state in one JSON object in the app cache directory, so that every instance
 * built from the same Context reads and writes the same state. Each getter reloads the whole file
 * into the public fields before it returns a value. Each setter reloads the file, changes one
 * field and then rewrites every field with save(). load() sets only the fields whose keys are in
 * the file, so a missing key leaves that field as it was in this instance. Every I/O and parse
 * error is swallowed, and the caller sees the fields as they were before.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;
import android.util.Base64;

import com.rallevia.core.MapPos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.json.JSONObject;

@Deprecated
public class NavigatorDataSaverHandler
{
    /**
     * The one backing file. Its path depends only on the Context's cache directory.
     */
    private final File file;

    /**
     * Writing a public field directly does not persist it. The next getter or setter calls load(),
     * which overwrites the field whenever the file holds that key, and only save() writes it out.
     */
    public int index = -1;
    public String route = null;
    public String nextLocation = null;
    public int icon = -1;
    public boolean activeSound = true;
    public MapPos pos = null;
    public float degree = 0;
    public float markerDegree = 0;
    public int currentLineNumber = 0;
    public int distance;
    public long remainingTime;
    public double remainingDistance;
    public int maxSpeed;
    public int speed;
    public String location;
    public MapPos src = null;
    public MapPos dsc = null;
    public String srcTitle;
    public String dscTitle;
    public long time;
    public String speaker = "Omid";

    public NavigatorDataSaverHandler(Context context)
    {
        // Android may delete files in the cache directory when storage is low. load() then returns
        // early and the fields keep their in-memory values.
        file = new File(context.getCacheDir() + "/NavData");
    }

    /**
     * Writes every field, so callers must load() first or stale in-memory values overwrite what
     * another instance saved. Any exception aborts the write silently and leaves the previous file
     * intact.
     */
    private synchronized void save()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("index", index);
            // Android's JSONObject.put with a null value removes the key rather than storing null.
            // A null string is therefore saved as an absent key, and load() then leaves that field
            // untouched.
            jsonObject.put("nextLocation", nextLocation);
            jsonObject.put("icon", icon);
            jsonObject.put("activeSound", activeSound);

            // A null position is saved by leaving out both of its keys. Another instance that
            // still holds a position keeps it after load(), because absent keys are skipped.
            if (pos != null)
            {
                jsonObject.put("pos_x", pos.getX());
                jsonObject.put("pos_y", pos.getY());
            }

            if (src != null)
            {
                jsonObject.put("src_x", src.getX());
                jsonObject.put("src_y", src.getY());
            }

            if (dsc != null)
            {
                jsonObject.put("dsc_x", dsc.getX());
                jsonObject.put("dsc_y", dsc.getY());
            }

            // The float angles are stored as JSON doubles, and load() casts them back to float.
            jsonObject.put("degree", degree);
            jsonObject.put("markerDegree", markerDegree);
            jsonObject.put("distance", distance);
            jsonObject.put("remainingTime", remainingTime);
            jsonObject.put("remainingDistance", remainingDistance);
            jsonObject.put("maxSpeed", maxSpeed);
            jsonObject.put("speed", speed);
            jsonObject.put("location", location);
            jsonObject.put("time", time);
            jsonObject.put("currentLineNumber", currentLineNumber);
            // Base64 keeps the route text intact inside JSON; a null route is omitted.
            if (route != null)
                jsonObject.put("route", new String(Base64.encode(route.getBytes(), Base64.DEFAULT)));
            jsonObject.put("srcTitle", srcTitle);
            jsonObject.put("dscTitle", dscTitle);
            jsonObject.put("speaker", speaker);

            // FileOutputStream truncates the file before writing. getBytes() uses the platform
            // default charset, which is the same charset FileReader uses in load().
            FileOutputStream Output = new FileOutputStream(file);
            Output.write(jsonObject.toString().getBytes());
            Output.close();

        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Keeps only the sound preference and speaker across sessions; load() runs first so those two
     * reflect the stored values. The other in-memory fields go back to their defaults too.
     */
    public synchronized void clean()
    {
        try
        {
            load();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activeSound", activeSound);
            jsonObject.put("speaker", speaker);

            FileOutputStream Output = new FileOutputStream(file);
            Output.write(jsonObject.toString().getBytes());
            Output.close();

            // The fields are reset only after the write succeeds. If opening or writing the file
            // throws, the catch skips these lines and every field keeps its value.
            index = icon = -1;
            route = nextLocation = location = srcTitle = dscTitle = null;
            pos = src = dsc = null;
            degree = markerDegree = 0;
            currentLineNumber = distance = maxSpeed = speed = 0;
            remainingTime = time = 0;
            remainingDistance = 0;
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Each getter below follows this pattern. It rereads and parses the whole file on every call.
     * If load() fails or the file is gone, it returns the value last held in memory.
     */
    public int getCurrentLineNumber()
    {
        load();
        return currentLineNumber;
    }

    public float getDegree()
    {
        load();
        return degree;
    }

    public int getDistance()
    {
        load();
        return distance;
    }

    public MapPos getDsc()
    {
        load();
        return dsc;
    }

    public String getDscTitle()
    {
        load();
        return dscTitle;
    }

    public int getIcon()
    {
        load();
        return icon;
    }

    public int getIndex()
    {
        load();
        return index;
    }

    public String getLocation()
    {
        load();
        return location;
    }

    public float getMarkerDegree()
    {
        load();
        return markerDegree;
    }

    public int getMaxSpeed()
    {
        load();
        return maxSpeed;
    }

    public String getNextLocation()
    {
        load();
        return nextLocation;
    }

    public MapPos getPos()
    {
        load();
        return pos;
    }

    public double getRemainingDistance()
    {
        load();
        return remainingDistance;
    }

    public long getRemainingTime()
    {
        load();
        return remainingTime;
    }

    public String getRoute()
    {
        load();
        return route;
    }

    public String getSpeaker()
    {
        load();
        return speaker;
    }

    public int getSpeed()
    {
        load();
        return speed;
    }

    public MapPos getSrc()
    {
        load();
        return src;
    }

    public String getSrcTitle()
    {
        load();
        return srcTitle;
    }

    public long getTime()
    {
        load();
        return time;
    }

    public boolean isActiveSound()
    {
        load();
        return activeSound;
    }

    public synchronized void load()
    {
        // With no file yet, the declared defaults stay, for example index -1, activeSound true and
        // speaker "Omid".
        if (!file.exists())
            return;

        try
        {
            String line;
            StringBuilder builder = new StringBuilder();

            BufferedReader reader = new BufferedReader(new FileReader(file));
            // readLine drops line terminators. This is harmless because save() writes the JSON on
            // one line.
            while ((line = reader.readLine()) != null)
                builder.append(line);
            reader.close();

            // A parse failure throws before any field changes. A type mismatch further on, for
            // example a non-numeric "speed", stops the method midway: fields assigned before it
            // keep their new values and the later ones keep their old values.
            JSONObject jsonObject = new JSONObject(builder.toString());

            // Each key is read only if present. This lets the two-key file written by clean()
            // restore just activeSound and speaker.
            if (jsonObject.has("index"))
                index = jsonObject.getInt("index");

            if (jsonObject.has("nextLocation"))
                nextLocation = jsonObject.getString("nextLocation");

            if (jsonObject.has("icon"))
                icon = jsonObject.getInt("icon");

            if (jsonObject.has("activeSound"))
                activeSound = jsonObject.getBoolean("activeSound");

            if (jsonObject.has("route"))
                route = new String(Base64.decode(jsonObject.getString("route").getBytes(), Base64.DEFAULT));

            // A position is rebuilt only when both its x and y keys exist.
            if (jsonObject.has("pos_x") && jsonObject.has("pos_y"))
                pos = new MapPos(jsonObject.getDouble("pos_x"), jsonObject.getDouble("pos_y"));

            if (jsonObject.has("src_x") && jsonObject.has("src_y"))
                src = new MapPos(jsonObject.getDouble("src_x"), jsonObject.getDouble("src_y"));

            if (jsonObject.has("dsc_x") && jsonObject.has("dsc_y"))
                dsc = new MapPos(jsonObject.getDouble("dsc_x"), jsonObject.getDouble("dsc_y"));

            if (jsonObject.has("degree"))
                degree = (float) jsonObject.getDouble("degree");

            if (jsonObject.has("markerDegree"))
                markerDegree = (float) jsonObject.getDouble("markerDegree");

            if (jsonObject.has("distance"))
                distance = jsonObject.getInt("distance");

            if (jsonObject.has("remainingTime"))
                remainingTime = jsonObject.getLong("remainingTime");

            if (jsonObject.has("remainingDistance"))
                remainingDistance = jsonObject.getDouble("remainingDistance");

            if (jsonObject.has("maxSpeed"))
                maxSpeed = jsonObject.getInt("maxSpeed");

            if (jsonObject.has("speed"))
                speed = jsonObject.getInt("speed");

            if (jsonObject.has("location"))
                location = jsonObject.getString("location");

            if (jsonObject.has("srcTitle"))
                srcTitle = jsonObject.getString("srcTitle");

            if (jsonObject.has("dscTitle"))
                dscTitle = jsonObject.getString("dscTitle");

            if (jsonObject.has("speaker"))
                speaker = jsonObject.getString("speaker");

            if (jsonObject.has("time"))
                time = jsonObject.getLong("time");

            if (jsonObject.has("currentLineNumber"))
                currentLineNumber = jsonObject.getInt("currentLineNumber");

        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Every setter runs load, assign, save. Suppose one instance saved speed 50 and another then
     * calls setIcon(3). The second instance loads speed 50 before it saves, so the file keeps both
     * values.
     */
    public void setActiveSound(boolean activeSound)
    {
        load();

        this.activeSound = activeSound;

        save();
    }

    public void setCurrentLineNumber(int currentLineNumber)
    {
        load();

        this.currentLineNumber = currentLineNumber;

        save();
    }

    public void setDegree(float degree)
    {
        load();

        this.degree = degree;

        save();
    }

    public void setDistance(int distance)
    {
        load();

        this.distance = distance;

        save();
    }

    public void setDsc(MapPos dsc)
    {
        load();

        this.dsc = dsc;

        save();
    }

    public void setDscTitle(String dscTitle)
    {
        load();

        this.dscTitle = dscTitle;

        save();
    }

    public void setIcon(int icon)
    {
        load();

        this.icon = icon;

        save();
    }

    public void setIndex(int index)
    {
        load();

        this.index = index;

        save();
    }

    public void setLocation(String location)
    {
        load();

        this.location = location;

        save();
    }

    public void setMarkerDegree(float markerDegree)
    {
        load();

        this.markerDegree = markerDegree;

        save();
    }

    public void setMaxSpeed(int maxSpeed)
    {
        load();

        this.maxSpeed = maxSpeed;

        save();
    }

    public void setNextLocation(String nextLocation)
    {
        load();

        this.nextLocation = nextLocation;

        save();
    }

    public void setPos(MapPos pos)
    {
        load();

        this.pos = pos;

        save();
    }

    public void setRemainingDistance(double remainingDistance)
    {
        load();

        this.remainingDistance = remainingDistance;

        save();
    }

    public void setRemainingTime(long remainingTime)
    {
        load();

        this.remainingTime = remainingTime;

        save();
    }

    public void setRoute(String route)
    {
        load();

        this.route = route;

        save();
    }

    public void setSpeaker(String speaker)
    {
        load();

        this.speaker = speaker;

        save();
    }

    public void setSpeed(int speed)
    {
        load();

        this.speed = speed;

        save();
    }

    public void setSrc(MapPos src)
    {
        load();

        this.src = src;

        save();
    }

    public void setSrcTitle(String srcTitle)
    {
        load();

        this.srcTitle = srcTitle;

        save();
    }

    public void setTime(long time)
    {
        load();

        this.time = time;

        save();
    }
}
