/*
 * Message with an optional position, location, name and transparent flag, where bitField records
 * which fields are present: 1 transparent, 2 location, 4 position, 8 name. The static block
 * creates one default instance and registers it with CompactMessage. getPosition and getLocation
 * return their types' default instances when unset. dynamicMethod dispatches on a number to return
 * a marker byte, message info, a new instance, a builder or the default.
 */
package analytics;

public final class ProfileMessage extends CompactMessage implements MessageLike {
    private int bitField;
    private PositionMessage position;
    private LocationMessage location;
    private String name = "";

    private static final ProfileMessage DEFAULT_INSTANCE;

    static {
        ProfileMessage profileMessage = new ProfileMessage();
        CompactMessage.registerDefaultInstance(ProfileMessage.class, profileMessage);
        DEFAULT_INSTANCE = profileMessage;
    }

    public final PositionMessage getPosition() {
        PositionMessage x = this.position;
        // An unset position never reaches callers as null; check hasPositionBit to tell it apart
        // from a default value.
        return x == null ? PositionMessage.getDefaultInstance() : x;
    }

    public final LocationMessage getLocation() {
        LocationMessage x = this.location;
        return x == null ? LocationMessage.getDefaultInstance() : x;
    }


    @Override
    public final Object dynamicMethod(int number, Object x, Object y) {
        // number is shifted down by one: 1 returns byte 1, 3 the message info, 4 a new empty
        // message, 5 a builder, 6 the shared default; 2 and any other number give null.
        switch (number - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = {"", "", "", "", ""};
                return CompactMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ProfileMessage();
            case 4:
                return new ProfileMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public static void setName(ProfileMessage m, String name) {
        // Bit 8 marks the name as present, so hasNameBit is true even when the name set is the
        // empty string.
        m.bitField |= 8;
        m.name = name;
    }


    public static ProfileMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }


    public static ProfileMessage defaultInstance() {
        return DEFAULT_INSTANCE;
    }


    public final String getName() {
        return name;
    }


    public final boolean isTransparent() {
        return transparent;
    }

    public final boolean hasPositionBit() {
        return (bitField & 4) != 0;
    }

    public final boolean hasLocationBit() {
        return (bitField & 2) != 0;
    }

    public final boolean hasNameBit() {
        return (bitField & 8) != 0;
    }

    public final boolean hasTransparentBit() {
        return (bitField & 1) != 0;
    }

    private boolean transparent;
}
