/*
 * Represents a protobuf-lite precondition holding at most one of two conditions: a bool in field 1
 * or a Timestamp in field 2. The pair conditionCase_ and conditionType_ stores whichever condition
 * was set last, so setting one drops the other, and each getter returns a default when asked for
 * the unset one. Builders copy the frozen DEFAULT_INSTANCE before each setter call. writeTo and
 * getSerializedSize encode only the active case. The library creates, merges and parses instances
 * through dynamicMethod, and parsing can switch the case record by record.
 */
package com.google.firestore.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.Timestamp;

import java.io.IOException;

public final class Precondition extends
    GeneratedMessageLite<
        Precondition, Precondition.Builder> implements
    PreconditionOrBuilder {
  private Precondition() {
  }
  /**
   * Which condition is set: 0 for none, 1 for exists, 2 for update time; it is only ever assigned
   * these three values.
   */
  private int conditionCase_ = 0;
  /**
   * Boxed value of the active condition, a Boolean for case 1 or a Timestamp for case 2; ignored
   * while the case is 0.
   */
  private Object conditionType_;
  public enum ConditionCase
      implements com.google.protobuf.Internal.EnumLite {
    EXISTS(1),
    UPDATE_TIME(2),
    CONDITIONTYPE_NOT_SET(0);
    private final int value;
    private ConditionCase(int value) {
      this.value = value;
    }

    /**
     * Returns null for any number outside 0 to 2. Precondition only ever stores 0, 1 or 2, so
     * getConditionCase never returns null.
     */
    public static ConditionCase forNumber(int value) {
      switch (value) {
        case 1: return EXISTS;
        case 2: return UPDATE_TIME;
        case 0: return CONDITIONTYPE_NOT_SET;
        default: return null;
      }
    }
    public int getNumber() {
      return this.value;
    }
  };

  public ConditionCase
  getConditionCase() {
    return ConditionCase.forNumber(
        conditionCase_);
  }

  /**
   * Bool field 1; false when another condition is set.
   */
  public boolean getExists() {
    if (conditionCase_ == 1) {
      // The case check guarantees the stored object is a Boolean here.
      return (Boolean) conditionType_;
    }
    return false;
  }

  /**
   * Timestamp field 2; the default timestamp when another condition is set.
   */
  public Timestamp getUpdateTime() {
    if (conditionCase_ == 2) {
      return (Timestamp) conditionType_;
    }
    return Timestamp.getDefaultInstance();
  }
  private void setUpdateTime(Timestamp value) {
    // Null is rejected before either field changes, so a failed call leaves the previous condition
    // in place.
    if (value == null) {
      throw new NullPointerException();
    }
    conditionType_ = value;
    conditionCase_ = 2;
  }

  private void setExists(boolean value) {
    // Overwrites both fields, so a previously set timestamp is dropped.
    conditionCase_ = 1;
    conditionType_ = value;
  }

  @java.lang.Override
  public final void writeTo(CodedOutputStream output)
      throws IOException {
    // At most one branch runs because the case holds a single value; with no condition set nothing
    // is written and the size below is zero.
    if (conditionCase_ == 1) {
      output.writeBool(1, (Boolean) conditionType_);
    }
    if (conditionCase_ == 2) {
      output.writeMessage(2, (Timestamp) conditionType_);
    }
  }

  @java.lang.Override
  public final int getSerializedSize() {
    // -1 marks a size not yet computed; changes go through the builder, which copies the message
    // first, so the cached value stays valid.
    int size = memoizedSerializedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (conditionCase_ == 1) {
      size += CodedOutputStream.computeBoolSize(1, (Boolean) conditionType_);
    }
    if (conditionCase_ == 2) {
      size += CodedOutputStream.computeMessageSize(2, (Timestamp) conditionType_);
    }
    memoizedSerializedSize = size;
    return size;
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        Precondition, Builder> implements
      PreconditionOrBuilder {
    // Construct using com.google.firestore.proto.Precondition.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    public Builder setExists(boolean value) {
      // Copies the shared instance first so that messages already built from this builder keep
      // their condition.
      copyOnWrite();
      instance.setExists(value);
      return this;
    }

    public Builder setUpdateTime(Timestamp value) {
      copyOnWrite();
      instance.setUpdateTime(value);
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
        return new Precondition();
      }
      case IS_INITIALIZED: {
        return DEFAULT_INSTANCE;
      }
      case MAKE_IMMUTABLE: {
        // There is no collection to freeze here; both fields are replaced, never altered in place.
        return null;
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        Precondition other = (Precondition) arg1;
        // Dispatches on other's case; the visitor is told whether this message already holds the
        // same case and returns the value to keep.
        switch (other.getConditionCase()) {
          case EXISTS: {
            boolean oldValue = (conditionCase_ == 1);
            conditionType_ = visitor.visitOneofBoolean(
                oldValue, conditionType_, other.conditionType_);
            break;
          }
          case UPDATE_TIME: {
            boolean oldValue = (conditionCase_ == 2);
            conditionType_ = visitor.visitOneofMessage(
                oldValue, conditionType_, other.conditionType_);
            break;
          }
          case CONDITIONTYPE_NOT_SET: {
            boolean oldValue = (conditionCase_ != 0);
            visitor.visitOneofNotSet(oldValue);
            break;
          }
        }
        // Only a merge adopts other's case, and only when other has one, so merging an unset other
        // keeps this condition. For example, if this holds exists and other holds update time, the
        // value becomes other's Timestamp and the case becomes 2.
        if (visitor == GeneratedMessageLite.MergeFromVisitor
            .INSTANCE
            && other.conditionCase_ != 0) {
          conditionCase_ = other.conditionCase_;
        }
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
              case 0:
                done = true;
                break;
              default: {
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              // Tag 8 is field 1 as a varint (1 << 3 | 0); reading it switches the case to exists
              // and drops any timestamp.
              case 8: {
                conditionCase_ = 1;
                conditionType_ = input.readBool();
                break;
              }
              // Tag 18 is field 2, length-delimited (2 << 3 | 2).
              case 18: {
                // merge into an already present timestamp
                Timestamp.Builder subBuilder = null;
                // Two field-2 records therefore combine, with the later record overriding the
                // fields it sets; if exists was active, its Boolean is simply discarded.
                if (conditionCase_ == 2) {
                  subBuilder = ((Timestamp) conditionType_).toBuilder();
                }
                conditionType_ =
              input.readMessage(Timestamp.parser(), extensionRegistry);
                if (subBuilder != null) {
          subBuilder.mergeFrom((Timestamp) conditionType_);
          conditionType_ = subBuilder.buildPartial();
                }
                // Assigned only after reading, because the check above has to see the previous
                // case first.
                conditionCase_ = 2;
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
          synchronized (Precondition.class) {
        if (PARSER == null) {
          PARSER = new DefaultInstanceBasedParser<Precondition>(
              DEFAULT_INSTANCE);
        }
          }
        }
        return PARSER;
      }
    }
    throw new UnsupportedOperationException();
  }
  private static final Precondition DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Precondition();
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static Precondition getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }
  private static volatile Parser<Precondition> PARSER;

  public static Parser<Precondition> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
