package com.google.firestore.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Protobuf-lite message holding one field value as text, string_value (field 17).
 */
public final class Value extends GeneratedMessageLite<
    Value, Value.Builder> {
  private Value() {
    stringValue_ = "";
  }
  private String stringValue_;

  public String getStringValue() {
    return stringValue_;
  }

  @java.lang.Override
  public final void writeTo(CodedOutputStream output)
      throws IOException {
    if (!stringValue_.isEmpty()) {
      output.writeString(17, stringValue_);
    }
  }

  @java.lang.Override
  public final int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (!stringValue_.isEmpty()) {
      size += CodedOutputStream.computeStringSize(17, stringValue_);
    }
    memoizedSerializedSize = size;
    return size;
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        Value, Builder> {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    public Builder setStringValue(String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      copyOnWrite();
      instance.stringValue_ = value;
      return this;
    }
  }
  @java.lang.Override
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new Value();
      }
      case IS_INITIALIZED: {
        return DEFAULT_INSTANCE;
      }
      case MAKE_IMMUTABLE: {
        return null;
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        Value other = (Value) arg1;
        stringValue_ = visitor.visitString(!stringValue_.isEmpty(), stringValue_,
            !other.stringValue_.isEmpty(), other.stringValue_);
        return this;
      }
      case MERGE_FROM_STREAM: {
        CodedInputStream input = (CodedInputStream) arg0;
        boolean done = false;
        while (!done) {
          try {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              // 138 is field 17 with wire type 2 (17 << 3 | 2).
              case 138: {
                stringValue_ = input.readStringRequireUtf8();
                break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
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
        if (PARSER == null) {
          synchronized (Value.class) {
            if (PARSER == null) {
              PARSER = new DefaultInstanceBasedParser<Value>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      }
    }
    throw new UnsupportedOperationException();
  }
  private static final Value DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Value();
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static Value getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }
  private static volatile Parser<Value> PARSER;

  public static Parser<Value> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
