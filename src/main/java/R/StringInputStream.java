package R;

import java.io.InputStream;

/** 按字符低 8 位逐字节读出字符串。 */
public final class StringInputStream extends InputStream {
    public final String source;
    public int position;

    public StringInputStream(String source) {
        super();
        this.source = source;
    }

    @Override
    public final int available() {
        return this.source.length() - this.position;
    }

    @Override
    public final int read() {
        if (this.position >= this.source.length()) {
            return -1;
        }
        // Characters above 255 lose their high bits, so U+0141 reads as 0x41.
        return this.source.charAt(this.position++) & 255;
    }

    @Override
    public final int read(byte[] b, int off, int len) {
        // A zero-length request returns 0 even at the end of the string, because it is checked
        // before end of stream.
        if (len == 0) {
            return 0;
        }
        if (this.position >= this.source.length()) {
            return -1;
        }
        // For a 5-character source at position 3, a request for 10 copies 2 bytes and returns 2,
        // and the next call returns -1.
        int min = Math.min(len, this.source.length() - this.position);
        for (int i = 0; i < min; i++) {
            b[off + i] = (byte) (this.source.charAt(this.position + i) & 255);
        }
        this.position += min;
        return min;
    }
}
