/*
 * Holds a protobuf-lite message whose only content is map field 1, from string keys to Value
 * messages, and handles building it, encoding it and parsing it. Builders start from the immutable
 * DEFAULT_INSTANCE and copy it before each change. putFields then reaches the map through
 * getMutableFieldsMap, which copies the map again if it is frozen. The library drives
 * construction, merging, freezing and stream parsing through dynamicMethod. writeTo and
 * getSerializedSize encode each map pair as its own field-1 entry using the EntryDefaults
 * template.
 */
package com.google.firestore.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.Map;

public final class DocumentFields extends GeneratedMessageLite<
    DocumentFields, DocumentFields.Builder> implements
    com.google.protobuf.MessageLiteOrBuilder {
  private DocumentFields() {
    // Starts from the shared empty map; the first write replaces it with a mutable copy.
    fields_ = MapFieldLite.emptyMapField();
  }
  private MapFieldLite<String, Value> fields_;
  /**
   * Read-only view of map field 1.
   */
  public java.util.Map<String, Value> getFieldsMap() {
    return java.util.Collections.unmodifiableMap(
        fields_);
  }
  // Copies the map on first write so a shared immutable map is never modified.
  private java.util.Map<String, Value> getMutableFieldsMap() {
    if (!fields_.isMutable()) {
      fields_ = fields_.mutableCopy();
    }
    return fields_;
  }

  @java.lang.Override
  public final void writeTo(CodedOutputStream output)
      throws IOException {
    // Each pair becomes a separate length-delimited field-1 record, so a map with three keys
    // writes three records.
    for (Map.Entry<String, Value> entry : fields_.entrySet()) {
      EntryDefaults.entryDefault.serializeTo(
          output, 1, entry.getKey(), entry.getValue());
    }
  }

  @java.lang.Override
  public final int getSerializedSize() {
    // -1 marks a size not yet computed; changes go through the builder, which copies the message
    // first, so the cached size stays valid.
    int size = memoizedSerializedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    for (Map.Entry<String, Value> entry : fields_.entrySet()) {
      size += EntryDefaults.entryDefault.computeMessageSize(
          1, entry.getKey(), entry.getValue());
    }
    memoizedSerializedSize = size;
    return size;
  }

  public static Builder newBuilder() {
    // Builders start from the frozen default, so their first change copies it.
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        DocumentFields, Builder> implements
      com.google.protobuf.MessageLiteOrBuilder {
    // Construct using com.google.firestore.proto.DocumentFields.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    public Builder putFields(
        String key,
        Value value) {
      // Null keys and values are rejected before any copy is made, leaving the builder unchanged.
      if (key == null) {
        throw new NullPointerException();
      }
      if (value == null) {
        throw new NullPointerException();
      }
      // Detaches the builder's instance from any message already built from it, so the put below
      // cannot alter that message.
      copyOnWrite();
      instance.getMutableFieldsMap().put(key, value);
      return this;
    }
  }
  @SuppressWarnings({"unchecked", "fallthrough"})
  @java.lang.Override
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new DocumentFields();
      }
      case IS_INITIALIZED: {
        return DEFAULT_INSTANCE;
      }
      case MAKE_IMMUTABLE: {
        // Freezes the map so that any later write has to go through mutableCopy.
        fields_.makeImmutable();
        return null;
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        DocumentFields other = (DocumentFields) arg1;
        // The visitor decides how the two maps combine; for a merge, other's entries are added to
        // this map.
        fields_ = visitor.visitMap(
            fields_, other.fields_);
        return this;
      }
      case MERGE_FROM_STREAM: {
        CodedInputStream input = (CodedInputStream) arg0;
        ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            int tag = input.readTag();
            switch (tag) {
              // Tag 0 marks the end of input.
              case 0:
                done = true;
                break;
              default: {
                // Unknown fields are skipped; skipField returns false at an end-group tag, which
                // also ends this message.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              // field 1, one map entry per tag
              case 10: {
                if (!fields_.isMutable()) {
                  fields_ = fields_.mutableCopy();
                }
                EntryDefaults.entryDefault.parseInto(
                    fields_, input, extensionRegistry);
                break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // Parse failures leave as a RuntimeException that carries the partly filled message.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
          }
        }
        return DEFAULT_INSTANCE;
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Double-checked locking on the volatile PARSER creates a single parser lazily.
        if (PARSER == null) {
          synchronized (DocumentFields.class) {
        if (PARSER == null) {
          PARSER = new DefaultInstanceBasedParser<DocumentFields>(
              DEFAULT_INSTANCE);
        }
          }
        }
        return PARSER;
      }
    }
    throw new UnsupportedOperationException();
  }
  private static final DocumentFields DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new DocumentFields();
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static DocumentFields getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }
  private static volatile Parser<DocumentFields> PARSER;

  public static Parser<DocumentFields> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  static final class EntryDefaults {
    /**
     * Template for one map entry with a string key and a Value message, supplying the defaults for
     * a key or value that a wire entry leaves out.
     */
    static final MapEntryLite<
        String, Value> entryDefault =
            MapEntryLite.newDefaultInstance(
                WireFormat.FieldType.STRING,
                "",
                WireFormat.FieldType.MESSAGE,
                Value.getDefaultInstance());
  }
}
