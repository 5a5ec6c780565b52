// Stand-in for the outside toolkit's file transfer modes (com.zoho.toolkit.grpc.filesync.constants.TransferOption):
// COPY writes the files sent; MIRROR also deletes, under a directory target, the files the source no longer has.
package com.zoho.toolkit.grpc.filesync.constants;

public enum TransferOption {
    COPY,
    MIRROR
}
