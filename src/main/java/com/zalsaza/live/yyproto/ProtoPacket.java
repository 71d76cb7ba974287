/*
 * Builds and parses packets with a fixed 10-byte header: a 4-byte length at offset 0, a 4-byte URI
 * at 4 and a 2-byte RES at 8, followed by the body. HPmarshall reserves the header by moving to
 * offset 10, and marshall fills it in afterwards from the buffer's final position; unmarshall and
 * parseHeader read the three fields back in that same order.
 */
package com.zalsaza.live.yyproto;

/*
    协议包格式

    <--  10字节             -->
  +--------------+-------+-----+
  |              |       |     |
  +--------------+-------+-----+
       LEN          URI     RES
*/

public class ProtoPacket extends HPMarshaller {
    private int mUri = 0;
    private int mLen = 0;
    /**
     * Written as 200 on marshall unless an unmarshall or parseHeader has replaced it with the
     * received value.
     */
    private short mRes = 200;

	public void setUri(int uri) {
        this.mUri = uri;
    }

    public int getUri() {
        return this.mUri;
    }

    public int getRes() {
        return this.mRes;
    }

    public int getLen() {
        return this.mLen;
    }

    @Override
    public byte[] HPmarshall(IMshBuffer buffer){
        this.mMshBuffer=buffer;
        this.mBuffer=this.mMshBuffer.getByteBuffer();
        /* reserve space, for header will be filled in marshall-call */
        this.mBuffer.position(10);

        return marshall();
    }

    @Override
    public byte[] marshall() {
        // The length includes the header: with 6 body bytes written after offset 10 the position
        // is 16, and 16 goes into the header; the absolute puts below leave the position
        // unchanged.
        this.mLen = this.mBuffer.position();
        this.mBuffer.putInt(0,this.mLen);
        this.mBuffer.putInt(4,this.mUri);
        this.mBuffer.putShort(8,this.mRes);

        return super.marshall();
    }

    @Override
    public void unmarshall(byte[] buf) {
      // Input shorter than a header is ignored, and the fields keep their previous values.
      if(buf.length>=10){
    	  super.unmarshall(buf);
          this.mLen = popInt();
          this.mUri = popInt();
          this.mRes = popShort();
      } 	
    }

    /**
     * Reads with no length check, so the buffer must already hold at least 10 unread bytes.
     */
    public void parseHeader() {
        this.mLen = popInt();
        this.mUri = popInt();
        this.mRes = popShort();
    }

    public void clear() {
        // Rewinds to just past the header so the body can be rewritten; mBuffer must already be
        // set by HPmarshall.
        this.mBuffer.position(10);
    }
}
