/*
 * Holds grave search criteria as plain strings: names, a from/to date range and location fields.
 * It is filled either through the ten-argument constructor or through setters after the empty
 * constructor. The only logic is in the two formatted date getters, which strip every slash from
 * the stored date. Those getters need the date to be set: with the empty constructor the date
 * stays null and they throw NullPointerException.
 */
package org.zenvevex.neshan.model;

public class GraveSearch
{
    private String FirstName;
    private String LastName;
    private String FatherName;
    private String DafnDateFrom;
    private String DafnDateTo;
    private String First;
    private String Last;
    private String Part;
    private String Row;
    private String Number;

    public GraveSearch()
    {
    }

    /**
     * The parameter order puts both dates after fatherName. The assignment order inside does not
     * matter, because each field is set once.
     */
    public GraveSearch(String firstName, String lastName, String fatherName,
                       String dafnDateFrom, String dafnDateTo,
                       String first, String last, String part,
                       String row, String number)
    {
        FirstName = firstName;
        LastName = lastName;
        FatherName = fatherName;
        First = first;
        Last = last;
        Part = part;
        Row = row;
        Number = number;
        DafnDateFrom = dafnDateFrom;
        DafnDateTo = dafnDateTo;
    }

    public String getDafnDateFrom()
    {
        return DafnDateFrom;
    }

    public String getDafnDateTo()
    {
        return DafnDateTo;
    }

    public String getFatherName()
    {
        return FatherName;
    }

    public String getFirst()
    {
        return First;
    }

    public String getFirstName()
    {
        return FirstName;
    }

    public String getFormattedDafnDateFrom()
    {
        // Removes every "/" and leaves the other characters as they are; for example "1/2/3"
        // becomes "123". A null DafnDateFrom throws NullPointerException.
        return DafnDateFrom.replace("/", "");
    }

    public String getFormattedDafnDateTo()
    {
        // This works like getFormattedDafnDateFrom but on the end of the range. It also throws on
        // null.
        return DafnDateTo.replace("/", "");
    }

    public String getLast()
    {
        return Last;
    }

    public String getLastName()
    {
        return LastName;
    }

    public String getNumber()
    {
        return Number;
    }

    public String getPart()
    {
        return Part;
    }

    public String getRow()
    {
        return Row;
    }

    public void setDafnDateFrom(String dafnDateFrom)
    {
        DafnDateFrom = dafnDateFrom;
    }

    public void setDafnDateTo(String dafnDateTo)
    {
        DafnDateTo = dafnDateTo;
    }

    public void setFatherName(String fatherName)
    {
        FatherName = fatherName;
    }

    public void setFirst(String first)
    {
        First = first;
    }

    public void setFirstName(String firstName)
    {
        FirstName = firstName;
    }

    public void setLast(String last)
    {
        Last = last;
    }

    public void setLastName(String lastName)
    {
        LastName = lastName;
    }

    public void setNumber(String number)
    {
        Number = number;
    }

    public void setPart(String part)
    {
        Part = part;
    }

    public void setRow(String row)
    {
        Row = row;
    }
}
