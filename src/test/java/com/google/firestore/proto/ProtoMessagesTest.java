/*
 * Checks that generated protobuf messages survive serialisation, and that parsing concatenated
 * messages follows protobuf merge rules. One test round-trips a map of string values. The other
 * round-trips each member of the Precondition oneof, then parses two messages written back to back
 * into one stream.
 */
package com.google.firestore.proto;

import com.google.protobuf.Timestamp;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;

public class ProtoMessagesTest {

    @Test
    public void documentFieldsRoundTrip() throws Exception {
        DocumentFields fields = DocumentFields.newBuilder()
                .putFields("name", Value.newBuilder().setStringValue("North plot").build())
                .putFields("season", Value.newBuilder().setStringValue("Dry").build())
                .build();
        // Parsing the serialised bytes must rebuild a message equal to the original, map entries
        // included.
        DocumentFields parsed = DocumentFields.parser().parseFrom(fields.toByteArray());
        assertEquals(2, parsed.getFieldsMap().size());
        assertEquals("Dry", parsed.getFieldsMap().get("season").getStringValue());
        assertEquals(fields, parsed);
    }

    @Test
    public void preconditionRoundTripsEachConditionAndMergesUpdateTimes() throws Exception {
        Precondition exists = Precondition.newBuilder().setExists(true).build();
        Precondition parsedExists = Precondition.parser().parseFrom(exists.toByteArray());
        assertEquals(Precondition.ConditionCase.EXISTS, parsedExists.getConditionCase());
        assertTrue(parsedExists.getExists());

        Precondition first = Precondition.newBuilder()
                .setUpdateTime(Timestamp.newBuilder().setSeconds(5).setNanos(7).build()).build();
        Precondition parsedTime = Precondition.parser().parseFrom(first.toByteArray());
        assertEquals(Precondition.ConditionCase.UPDATE_TIME, parsedTime.getConditionCase());
        assertEquals(5, parsedTime.getUpdateTime().getSeconds());
        // With the oneof set to update time, getExists returns the default false.
        assertFalse(parsedTime.getExists());

        // Two messages in a row parse as one: the second update time merges into the first.
        Precondition second = Precondition.newBuilder()
                .setUpdateTime(Timestamp.newBuilder().setNanos(9).build()).build();
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        first.writeTo(both);
        second.writeTo(both);
        // Seconds 5 survive because the second message, having zero seconds, writes no seconds
        // field, while its nanos 9 replace 7.
        Precondition merged = Precondition.parser().parseFrom(both.toByteArray());
        assertEquals(5, merged.getUpdateTime().getSeconds());
        assertEquals(9, merged.getUpdateTime().getNanos());

        // An exists value before an update time is dropped, not merged.
        both.reset();
        exists.writeTo(both);
        second.writeTo(both);
        merged = Precondition.parser().parseFrom(both.toByteArray());
        assertEquals(Precondition.ConditionCase.UPDATE_TIME, merged.getConditionCase());
        // Seconds are 0 because the timestamp comes only from the second message, whose seconds
        // were never set.
        assertEquals(0, merged.getUpdateTime().getSeconds());
    }
}
