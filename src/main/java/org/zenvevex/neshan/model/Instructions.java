/*
 * Holds an id, a distance and a message set once in the constructor. The class has no setters, so
 * a built instance never changes, and toString prints all three values.
 */
package org.zenvevex.neshan.model;

public class Instructions
{
    private int id;
    private double distance;
    private String message;

    public Instructions(int id, double distance, String message)
    {
        this.id = id;
        this.distance = distance;
        this.message = message;
    }

    public double getDistance()
    {
        return distance;
    }

    public int getId()
    {
        return id;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "Instructions{" +
                "id=" + id +
                ", distance=" + distance +
                ", message='" + message + '\'' +
                '}';
    }
}
