package obreria.com.externgnss;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

/**
 * Turns NMEA text from a byte queue into the last seen position, fix status and satellite count.
 * $GNGLL gives position and fix, and $GPGSV gives the satellite count.
 */
public class NMEAParser
{
    /**
     * This stays null until setReceiveByteStream is called, and handleReceiveByteStream reads it
     * without a check.
     */
    private BlockingQueue<Byte> rawByteData = null;

    private boolean fix = false;
    private int satCount = 0;
    private double latitude = 0.0;
    private double longitude = 0.0;
    private int sentenceCounter = 0;

    /**
     * The unfinished last line of a chunk, put in front of the next chunk.
     */
    private byte[] tail = new byte[0];

    public NMEAParser()
    {

    }

    public void setReceiveByteStream(BlockingQueue<Byte> stream)
    {
        rawByteData = stream;
    }

    public void handleReceiveByteStream()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (rawByteData.size() > 512) // dont parse too short sequences
        {
            baos.write(tail, 0, tail.length);
            Iterator<Byte> iterator = rawByteData.iterator();
            while (iterator.hasNext())
            {
                baos.write(iterator.next());
                // Removing each byte as it is copied drains the queue. Bytes the producer adds
                // during the loop may be taken into this chunk.
                iterator.remove();
            }

            byte[] data = baos.toByteArray();
            int end = data.length;
            while (end > 0 && data[end - 1] != '\n')
            {
                end--;
            }
            tail = Arrays.copyOfRange(data, end, data.length);

            ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, end);
            InputStreamReader reader = new InputStreamReader(bais, StandardCharsets.US_ASCII);
            BufferedReader br = new BufferedReader(reader);

            String line;

            try
            {
                // Only whole lines are parsed here. A line cut off at the chunk's end is kept in
                // tail and parsed with the next chunk.
                while ((line = br.readLine()) != null)
                {
                    parseSentence(line);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public int getSentenceCounter()
    {
        return sentenceCounter;
    }

    public void parseSentence(String sentence)
    {
        // Every line is counted, including unrecognised and partial ones.
        sentenceCounter++;

        try
        {
            if (sentence.startsWith("$GNGLL"))
            {
                parseGNGLL(sentence);
            }

            if (sentence.startsWith("$GPGSV"))
            {
                parseGPGSV(sentence);
            }
        }
        catch (NumberFormatException e) // a garbled field leaves the last values
        {
            e.printStackTrace();
        }
    }

    private void parseGNGLL(String sentence)
    {
        // Sentences shorter than 45 characters leave the fix and position unchanged.
        if (sentence.length() >= 45) // check length
        {
            if (sentence.substring(44, 45).equals("A")) // A = data is valid
            {
                // Fields are read at fixed character positions as degrees plus minutes/60. For
                // example, "52" and "30.00000" give 52 + 30/60 = 52.5.
                // A latitude in S and a longitude in W are negative.
                latitude = Double.parseDouble(sentence.substring(9, 17)) / 60.0f + Double.parseDouble(sentence.substring(7, 9));
                if (sentence.charAt(18) == 'S')
                {
                    latitude = -latitude;
                }
                longitude = Double.parseDouble(sentence.substring(23, 31)) / 60.0f + Double.parseDouble(sentence.substring(20, 23));
                if (sentence.charAt(32) == 'W')
                {
                    longitude = -longitude;
                }
                fix = true;
            } else {
                fix = false;
            }
        }
    }

    private void parseGPGSV(String sentence)
    {
        if (sentence.length() >= 13) // check length
        {
            // These are the two characters after the two single-digit message fields.
            satCount = Integer.parseInt(sentence.substring(11, 13));
        }
    }

    /**
     * This is the haversine great-circle distance. For example, a latitude difference of 0.001°
     * gives about 111 m.
     */
    public double calcDistance(double lat2, double lon2) // in meter
    {
        final int R = 6371; // Radius of the earth in km

        double latDistance = Math.toRadians(lat2 - latitude);
        double lonDistance = Math.toRadians(lon2 - longitude);

        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat2)) * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = R * c * 1000; // convert to meters

        distance = Math.pow(distance, 2);

        return Math.sqrt(distance);
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public boolean checkFix()
    {
        return fix;
    }

    public int getSatCount()
    {
        return satCount;
    }
}
