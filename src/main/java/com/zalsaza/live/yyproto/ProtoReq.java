package com.zalsaza.live.yyproto;

/**
 * The media SDK's name for the signalling requests: the family is written once in
 * com.privonix.protocol.ProtoReq, and its nested request classes resolve through this one.
 */
public abstract class ProtoReq extends com.privonix.protocol.ProtoReq {
}
