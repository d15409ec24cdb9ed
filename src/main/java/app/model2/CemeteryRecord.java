/*
 * Holds one burial search result: the person's names and dates, the cemetery and grave position
 * (block, row, plot, sequence), coordinates, and search identifiers and rank. Every String getter
 * except getLat and getLng passes its field through getStringValue, so a missing value reads as
 * "-" rather than null. Setters store values unchanged, including null.
 */
package app.model2;

public class CemeteryRecord {


    private String FirstName;
    private String LastName;
    private String FatherName;
    private String BirthDate;
    private String DafnDate;
    private String DafnPlace;

    private String CemeteryTitle; // عنوان قبر
    private String DestTownShipTitle;
    private String Block; // بلوک
    private String Row; // ردیف
    private String Plot; // پلاک
    private String RankResult;
    /**
     * The coordinates are kept as strings, and unlike the other text fields getLat and getLng
     * return them raw, so these two may be null.
     */
    private String lat;
    private String lng;

    /**
     * The int fields default to 0 when never set, so a value of 0 cannot be told apart from one
     * that was never assigned.
     */
    private int DeadId;
    private int RowNumber; // شماره ردیف
    private int SearchRecordId;
    private int Seq;// شماره پشت سری قبر

    public String getBirthDate() {
        return getStringValue(BirthDate);
    }

    public String getBlock() {
        return getStringValue(Block);
    }

    public String getCemeteryTitle() {
        return getStringValue(CemeteryTitle);
    }

    public String getDafnDate() {
        return getStringValue(DafnDate);
    }

    public String getDafnPlace() {
        return getStringValue(DafnPlace);
    }

    public int getDeadId() {
        return DeadId;
    }

    public String getDestTownShipTitle() {
        return getStringValue(DestTownShipTitle);
    }

    public String getFatherName() {
        return getStringValue(FatherName);
    }

    public String getFirstName() {
        return getStringValue(FirstName);
    }

    /**
     * Built from the getters rather than the fields, so a missing part shows as "-". For example,
     * a first name "A" with no last name gives "A -", and with both names missing the result is "-
     * -".
     */
    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    public String getLastName() {
        return getStringValue(LastName);
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getPlot() {
        return getStringValue(Plot);
    }

    public String getRankResult() {
        return getStringValue(RankResult);
    }

    public String getRow() {
        return getStringValue(Row);
    }

    public int getRowNumber() {
        return RowNumber;
    }

    public int getSearchRecordId() {
        return SearchRecordId;
    }

    public int getSeq() {
        return Seq;
    }

    public void setBirthDate(String birthDate) {
        BirthDate = birthDate;
    }

    public void setBlock(String block) {
        Block = block;
    }

    public void setCemeteryTitle(String cemeteryTitle) {
        CemeteryTitle = cemeteryTitle;
    }

    public void setDafnDate(String dafnDate) {
        DafnDate = dafnDate;
    }

    public void setDafnPlace(String dafnPlace) {
        DafnPlace = dafnPlace;
    }

    public void setDeadId(int deadId) {
        DeadId = deadId;
    }

    public void setDestTownShipTitle(String destTownShipTitle) {
        DestTownShipTitle = destTownShipTitle;
    }

    public void setFatherName(String fatherName) {
        FatherName = fatherName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public void setPlot(String plot) {
        Plot = plot;
    }

    public void setRankResult(String rankResult) {
        RankResult = rankResult;
    }

    public void setRow(String row) {
        Row = row;
    }

    public void setRowNumber(int rowNumber) {
        RowNumber = rowNumber;
    }

    public void setSearchRecordId(int searchRecordId) {
        SearchRecordId = searchRecordId;
    }

    public void setSeq(int seq) {
        Seq = seq;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    /**
     * Replaces only null with "-"; an empty string is returned as it is.
     */
    private String getStringValue(String value) {
        return value == null ? "-" : value;
    }
}
