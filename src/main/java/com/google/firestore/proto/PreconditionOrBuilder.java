package com.google.firestore.proto;

/**
 * Implemented by Precondition and its Builder. It declares no getters, since the Builder has none.
 */
public interface PreconditionOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {
}
