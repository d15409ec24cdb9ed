/*
 * Message holding a list of longs and an optional count whose presence is tracked by bit 1 of
 * bitField. The static block creates and registers the shared default instance, and newBuilder
 * starts from it. dynamicMethod dispatches on a number the same way as the other CompactMessage
 * types.
 */
package analytics;

import java.util.List;

public final class ValuesMessage extends CompactMessage implements MessageLike {
    private int bitField;
    private LongValueList values = CompactMessage.emptyLongList();
    private int count;

    @Override
    public final Object dynamicMethod(
                int number, Object x, Object y) {
        // number 1 gives byte 1, 3 the message info, 4 a new instance, 5 a builder, 6 the default
        // instance; 2 and all others give null.
        switch (number - 1) {
            case 0:
                return (byte) 1;

            case 2:
                Object[] objects = {"", "", ""};
                return CompactMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);

            case 3:
                return new ValuesMessage();

            case 4:
                return new ValuesMessageBuilder(null);

            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    private static final ValuesMessage DEFAULT_INSTANCE;

    static {
        ValuesMessage valuesMessage = new ValuesMessage();
        CompactMessage.registerDefaultInstance(ValuesMessage.class, valuesMessage);
        DEFAULT_INSTANCE = valuesMessage;
    }


    public static ValuesMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ValuesMessageBuilder newBuilder() {
        return (ValuesMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static void setCount(ValuesMessage m, int count) {
        // Bit 1 makes hasCount true even when the count set is 0.
        m.bitField |= 1;
        m.count = count;
    }

    public static void addAllValues(ValuesMessage m, Iterable ii) {
        LongValueList i = m.values;
        // values starts as the shared empty list, so the first add replaces it with a mutable
        // copy; later calls append to that copy.
        if (!i.isModifiable()) {
            m.values = CompactMessage.mutableCopy(i);
        }
        MessageBase.addAll(ii, m.values);
    }

    public final List getValuesList() {
        return values;
    }

    public final int getValuesCount() {
        return values.size();
    }

    public final boolean hasCount() {
        return (bitField & 1) != 0;
    }

    public final int getCount() {
        return count;
    }

    public final long getValueAt(int i) {
        return values.getLong(i);
    }
}
