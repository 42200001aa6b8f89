// Small replacement of com.google.protobuf.Timestamp: the well-known message (seconds, nanos) for the protobuf-lite 3.0.1 runtime.
package com.google.protobuf;

import java.io.IOException;

/**
 * Holds a point in time as seconds and nanos, built through a copy-on-write Builder that starts
 * from the immutable default instance. Serialization writes only nonzero fields, seconds as field
 * 1 (int64) and nanos as field 2 (int32), and caches the computed size. The lite runtime drives
 * creation, merging and parsing through dynamicMethod, whose stream parse reads tags 8 and 16 and
 * skips other fields.
 */
public final class Timestamp extends GeneratedMessageLite<
    Timestamp, Timestamp.Builder> {
  private Timestamp() {
  }
  private long seconds_;
  private int nanos_;

  public long getSeconds() {
    return seconds_;
  }

  public int getNanos() {
    return nanos_;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
      throws IOException {
    if (seconds_ != 0L) {
      output.writeInt64(1, seconds_);
    }
    if (nanos_ != 0) {
      output.writeInt32(2, nanos_);
    }
  }

  @java.lang.Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (seconds_ != 0L) {
      size += CodedOutputStream.computeInt64Size(1, seconds_);
    }
    if (nanos_ != 0) {
      size += CodedOutputStream.computeInt32Size(2, nanos_);
    }
    memoizedSerializedSize = size;
    return size;
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        Timestamp, Builder> {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    public Builder setSeconds(long value) {
      copyOnWrite();
      instance.seconds_ = value;
      return this;
    }

    public Builder setNanos(int value) {
      copyOnWrite();
      instance.nanos_ = value;
      return this;
    }
  }
  @java.lang.Override
  protected Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new Timestamp();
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
        Timestamp other = (Timestamp) arg1;
        seconds_ = visitor.visitLong(seconds_ != 0L, seconds_,
            other.seconds_ != 0L, other.seconds_);
        nanos_ = visitor.visitInt(nanos_ != 0, nanos_,
            other.nanos_ != 0, other.nanos_);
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
              case 8: {
                seconds_ = input.readInt64();
                break;
              }
              case 16: {
                nanos_ = input.readInt32();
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
          synchronized (Timestamp.class) {
            if (PARSER == null) {
              PARSER = new DefaultInstanceBasedParser<Timestamp>(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      }
    }
    throw new UnsupportedOperationException();
  }
  private static final Timestamp DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new Timestamp();
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static Timestamp getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }
  private static volatile Parser<Timestamp> PARSER;

  public static Parser<Timestamp> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
