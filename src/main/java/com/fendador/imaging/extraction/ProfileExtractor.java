package com.fendador.imaging.extraction;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

/**
 * Reads the ICC profile that a JPEG file embeds in its APP2 "ICC_PROFILE" segments, and the
 * profile's description from its 'desc' tag (v2 textDescription or v4 multiLocalizedUnicode).
 */
public class ProfileExtractor
{
    private static final byte[] ICC_MARKER = "ICC_PROFILE\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * @param path the JPEG file
     * @return the profile, with null fields if the file embeds none; null if the file cannot be read
     */
    public static ExtractedProfile extractProfile(String path)
    {
        TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(path)))
        {
            if (in.readUnsignedShort() != 0xFFD8)
            {
                return null;
            }
            while (true)
            {
                int marker = in.readUnsignedShort();
                // Start of scan or end of image: no more metadata segments
                if (marker == 0xFFDA || marker == 0xFFD9)
                {
                    break;
                }
                byte[] segment = new byte[in.readUnsignedShort() - 2];
                in.readFully(segment);
                if (marker == 0xFFE2 && segment.length > 14 && startsWith(segment, ICC_MARKER))
                {
                    byte[] chunk = new byte[segment.length - 14];
                    System.arraycopy(segment, 14, chunk, 0, chunk.length);
                    chunks.put(segment[12] & 0xFF, chunk);
                }
            }
        } catch (EOFException e)
        {
            // A truncated file keeps what was read before its end
        } catch (IOException e)
        {
            return null;
        }

        if (chunks.isEmpty())
        {
            return new ExtractedProfile(null, null);
        }
        ByteArrayOutputStream profile = new ByteArrayOutputStream();
        for (byte[] chunk : chunks.values())
        {
            profile.write(chunk, 0, chunk.length);
        }
        byte[] data = profile.toByteArray();
        return new ExtractedProfile(data, readDescription(data));
    }

    private static boolean startsWith(byte[] data, byte[] prefix)
    {
        for (int i = 0; i < prefix.length; i++)
        {
            if (data[i] != prefix[i])
            {
                return false;
            }
        }
        return true;
    }

    private static String readDescription(byte[] data)
    {
        try
        {
            ByteBuffer icc = ByteBuffer.wrap(data);
            int tagCount = icc.getInt(128);
            for (int i = 0; i < tagCount; i++)
            {
                int entry = 132 + 12 * i;
                if (icc.getInt(entry) != 0x64657363) // 'desc'
                {
                    continue;
                }
                int offset = icc.getInt(entry + 4);
                int type = icc.getInt(offset);
                if (type == 0x64657363) // textDescriptionType: ASCII count, then the text with its NUL
                {
                    int length = icc.getInt(offset + 8);
                    return new String(data, offset + 12, Math.max(length - 1, 0), StandardCharsets.US_ASCII).trim();
                }
                if (type == 0x6D6C7563) // multiLocalizedUnicodeType: the first record, UTF-16BE
                {
                    int record = offset + 16;
                    return new String(data, offset + icc.getInt(record + 8), icc.getInt(record + 4), StandardCharsets.UTF_16BE).trim();
                }
            }
        } catch (RuntimeException e)
        {
            // A damaged tag table has no readable description
        }
        return null;
    }
}
