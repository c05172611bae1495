/*
 * Parses a PlayReady protection header into its WRMHEADER fields. The String constructor
 * base64-decodes its input and keeps the record whose two-byte little-endian size sits at offset
 * 8, while the byte constructor keeps the whole array. Both store a NO_WRAP base64 copy and call
 * readProtectionHeader, which joins an XML declaration to the bytes after offset 10, parses them
 * with DOM and walks the element tree to fill the fields. mIsRead turns true only when that whole
 * sequence succeeds; otherwise fields keep -1 or null, or whatever values were set before the
 * failure.
 */
package com.telvinex.OSMPLicenseManager;

import android.util.Base64;

import com.telvinex.OSMPUtils.voLog;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class is to parse Playready protection header
 * 
 */
public class DrmProtectionHeader {
    private static final String TAG = "@@@ProtectionHeader";

    private byte[] mProtectionHeader = null;
    private byte[] mBase64Header = null;
    private boolean mIsRead = false;
    private int mKEYLEN = -1;
    private String mALGID = null;
    private String mKID = null;
    private String mCHECKSUM = null;
    private String mLA_URL = null;
    private String mLUI_URL = null;
    private String mDS_ID = null;

    /**
    * Constructor
    * @param header, String
    */
    public DrmProtectionHeader(String header) {
        byte[] data = Base64.decode(header.getBytes(), Base64.DEFAULT);

        // recSize is 2 byte little endian, at index 8
        int recSize = 0;
        // Assumes at least 10 decoded bytes. Example: bytes 0x34 and 0x02 at offsets 8 and 9 give
        // recSize 0x0234 = 564, so len becomes 574.
        int i = 8;
        recSize = data[i++] & 0x000000FF;
        recSize |= (data[i++] << 8) & 0x0000FF00;

        int len = recSize + 10;
        // A record running past the decoded data stops construction here, leaving both byte fields
        // null and mIsRead false.
        if (len > data.length) {
            return;
        }

        // Only the record itself is kept; decoded bytes beyond len are dropped.
        mProtectionHeader = new byte[len];
        for (i = 0; i < len; i++) {
            mProtectionHeader[i] = data[i];
        }
        mBase64Header = Base64.encode(mProtectionHeader, Base64.NO_WRAP);

        readProtectionHeader(mProtectionHeader);
    }
    /**
    * Constructor
    * @param playReadyHeader, byte[]
    */
    public DrmProtectionHeader(byte[] playReadyHeader) {
        // No size field is read here, so the caller must pass exactly one record; parsing still
        // skips its first 10 bytes.
        mProtectionHeader = new byte[playReadyHeader.length];
        System.arraycopy(playReadyHeader, 0, mProtectionHeader, 0, playReadyHeader.length);
        mBase64Header = Base64.encode(mProtectionHeader, Base64.NO_WRAP);
        readProtectionHeader(mProtectionHeader);
    }

    public String getProtectionHeader() {
        return new String(mProtectionHeader);
    }

    public byte[] getBase64ByteHeader() {
        return mBase64Header;
    }

    public byte[] getByteHeader() {
        return mProtectionHeader;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public int getKEYLEN() {
        return mKEYLEN;
    }

    public String getALGID() {
        return mALGID;
    }

    public String getKID() {
        return mKID;
    }

    public String getCHECKSUM() {
        return mCHECKSUM;
    }

    public String getLA_URL() {
        return mLA_URL;
    }

    public String getLUI_URL() {
        return mLUI_URL;
    }

    public String getDS_ID() {
        return mDS_ID;
    }

    /**
     * Get swapped KID
     * 
     * @return The bytes of the swapped Key ID, or null if there is no KID
     */
    public byte[] getSwapKid() {
        // Returns null when parsing never set a KID.
        if (mKID == null) {
            return null;
        }

        // Decode KID from base64 string
        byte[] kkid = Base64.decode(mKID, Base64.DEFAULT);

        // Swap byte for the first 8 bytes
        swap(kkid, 0, 3);
        // Together with the swap above this reverses bytes 0-3, then swaps 4-5 and 6-7; for
        // example 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04 07 06, and later bytes stay as
        // decoded. Requires at least 8 decoded bytes.
        swap(kkid, 1, 2);
        swap(kkid, 4, 5);
        swap(kkid, 6, 7);
        return kkid;		
    }

    private static void swap(byte[] data, int firstPosition, int secondPosition) {
        byte temp = data[firstPosition];
        data[firstPosition] = data[secondPosition];
        data[secondPosition] = temp;
    }

    private void readProtectionHeader(byte[] header) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Refuse DTDs where the parser supports it
        try {
            // A parser that rejects this feature throws; the error is ignored and parsing
            // continues with its default settings.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
        }
        try {
            byte[] xml = buildValidXML(header);
            if (xml == null) {
                voLog.i(TAG, "Invalid PlayReady header");
                return;
            }
            voLog.i(TAG, "PlayReady Header : " + new String(xml));

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            InputSource is = new InputSource(new ByteArrayInputStream(xml));
            Document doc = dBuilder.parse(is);
            Element root = doc.getDocumentElement();
            // Any other root element leaves mIsRead false.
            if (!root.getNodeName().equals("WRMHEADER")) {
                voLog.i(TAG, "WRMHEADER not found");
                return;
            }

            // The walk starts from the document's child list, so the root WRMHEADER itself is
            // visited and, not being a field name, is descended into.
            if (doc.hasChildNodes()) {
                if (!extractHeaderElement(doc.getChildNodes())) {
                    return;
                }
            }

            // Only fields found in the XML are logged; -1 and null mean the element was absent.
            if (mKEYLEN != -1) voLog.i(TAG, "KEYLEN     : " + mKEYLEN);
            if (mALGID != null) voLog.i(TAG, "ALGID      : " + mALGID);
            if (mKID != null) voLog.i(TAG, "KID        : " + mKID);
            if (mCHECKSUM != null) voLog.i(TAG, "CHECKSUM   : " + mCHECKSUM);
            if (mLA_URL != null) voLog.i(TAG, "LA_URL     : " + mLA_URL);
            if (mLUI_URL != null) voLog.i(TAG, "LUI_URL    : " + mLUI_URL);
            if (mDS_ID != null) voLog.i(TAG, "DS_ID      : " + mDS_ID);

        } catch (Exception e) {
            voLog.i(TAG, "Failed to process PlayReady ProtectionHeader");
            voLog.i(TAG, e.getMessage());
            return;
        }

        // Reached only after a full successful parse and walk.
        mIsRead = true;
    }

    /**
     * Skips the same 10 leading bytes as the constructor and copies the rest unchanged after an
     * XML declaration, encoded as UTF-16LE like the header's WRMHEADER.
     */
    private byte[] buildValidXML(byte[] header) {
        String root = "<?xml version=\"1.0\" encoding=\"utf-16\"?>";
        byte[] retval = null;
        int i = 10;
        int idx = 0;

        try {
            // The declaration is encoded as UTF-16LE so it shares the byte order of the copied
            // body.
            byte[] rootb = root.getBytes("UTF-16LE");
            // The declaration is 39 characters, so 78 bytes; a 574-byte header gives 564 body
            // bytes plus 78, a 642-byte buffer.
            int len = header.length - i + rootb.length;
            retval = new byte[len];
            for (int j = 0; j < rootb.length; j++) {
                retval[idx++] = rootb[j];
            }

            while (i < header.length) {
                retval[idx++] = header[i++];
            }

        } catch (Exception e) {
            return retval;
        }
        return retval;
    }

    /**
     * Depth-first walk over element nodes. A recognised name sets its field and is not descended
     * into, and a later duplicate overwrites an earlier one. Any other element is searched
     * recursively. Returns false only when KEYLEN text fails to parse, which stops the walk at
     * every level.
     */
    private boolean extractHeaderElement(NodeList nList) {
        for (int i = 0; i < nList.getLength(); i++) {
            Node node = nList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String name = node.getNodeName();
                if (name.equals("KEYLEN")) {
                    try {
                        // Integer.parseInt accepts "16" but rejects text with surrounding
                        // whitespace such as "16 ", which ends the whole parse.
                        mKEYLEN = Integer.parseInt(node.getTextContent());
                    } catch (Exception e) {
                        voLog.i(TAG, "Invalid KEYLEN " + name);
                        return false;
                    }
                } else if (name.equals("ALGID")) {
                    mALGID = node.getTextContent();
                } else if (name.equals("KID")) {
                    mKID = node.getTextContent();
                } else if (name.equals("CHECKSUM")) {
                    mCHECKSUM = node.getTextContent();
                } else if (name.equals("LA_URL")) {
                    mLA_URL = node.getTextContent();
                } else if (name.equals("LUI_URL")) {
                    mLUI_URL = node.getTextContent();
                } else if (name.equals("DS_ID")) {
                    mDS_ID = node.getTextContent();
                } else {
                    // Wrapper elements, such as WRMHEADER itself, reach the field elements nested
                    // inside them here.
                    if (node.hasChildNodes()) {
                        if (!extractHeaderElement(node.getChildNodes())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
