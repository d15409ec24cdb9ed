package app.model2;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Lets Jackson map JSON fields onto these public members.
 */
@JsonAutoDetect
public class MachineLocation {

    public double x;
    public double y;
    public String machineId;
    public Boolean is_accessibility;//آیا کابینه برای ویلچر مناسب سازی شده است

}
