/*
 * Models a message as one type byte followed by a payload, with toBytes and the byte-array
 * constructor as inverse encodings. pack bundles several messages into one whose payload is a run
 * of length-prefixed records, and unpack splits such a payload back apart. The two type lists
 * decide which payloads encrypt and decrypt pass through CryptoHelper, and both methods act only
 * when SmartioConfig.isTestMode() returns true.
 */
package app.transfer2;

import app.sync.CryptoHelper;
import app.transfer.SmartioConfig;
import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class Message2
{


    public Byte type;
    public byte[] payload;

    //message types that are encrypted only while the app is not connected
    public ArrayList<Byte> conditionalTypes = new ArrayList<Byte>(){{
        // These double-brace initializers build both lists anew for every Message2, including each
        // one parsed from received bytes.
        add(SmartioConfig.byteConstW);add(SmartioConfig.byteConstV);add(SmartioConfig.byteConstr0);add(SmartioConfig.byteConstc0);add(SmartioConfig.byteConsts0);add(SmartioConfig.byteConstx1);add(SmartioConfig.byteConstU);add(SmartioConfig.byteConstN0);
        add(SmartioConfig.byteConstT);add(SmartioConfig.byteConstu0);add(SmartioConfig.byteConstv0);add(SmartioConfig.byteConstV1);add(SmartioConfig.byteConstI0);add(SmartioConfig.byteConstO0);add(SmartioConfig.byteConstK0);add(SmartioConfig.byteConstN0);
        add(SmartioConfig.byteConstA1);add(SmartioConfig.byteConstx0);add(SmartioConfig.byteConsti2);add(SmartioConfig.byteConstj2);
    }};
    
    //message types that are encrypted regardless of the connection state
    public ArrayList<Byte> cryptoTypes = new ArrayList<Byte>(){{
                add(SmartioConfig.byteConstJ0);add(SmartioConfig.byteConstW1);add(SmartioConfig.byteConstX);add(SmartioConfig.byteConstq0);add(SmartioConfig.byteConstY);add(SmartioConfig.byteConsto0);add(SmartioConfig.byteConstp0);add(SmartioConfig.byteConstw1);
                add(SmartioConfig.byteConstZ);add(SmartioConfig.byteConstP0);add(SmartioConfig.byteConstT0);add(SmartioConfig.byteConstQ0);add(SmartioConfig.byteConstR0);add(SmartioConfig.byteConstS0);add(SmartioConfig.byteConsta0);add(SmartioConfig.byteConstB1);
                add(SmartioConfig.byteConstD1);add(SmartioConfig.byteConstF1);add(SmartioConfig.byteConstE1);add(SmartioConfig.byteConstC1);add(SmartioConfig.byteConstD0);add(SmartioConfig.byteConstF0);add(SmartioConfig.byteConstb0);add(SmartioConfig.byteConstG0);
                add(SmartioConfig.byteConstE0);add(SmartioConfig.byteConsty0);add(SmartioConfig.byteConstA0);add(SmartioConfig.byteConstC0);add(SmartioConfig.byteConstB0);add(SmartioConfig.byteConstz0);add(SmartioConfig.byteConste0);add(SmartioConfig.byteConstg0);
                add(SmartioConfig.byteConstH0);add(SmartioConfig.byteConsth0);add(SmartioConfig.byteConstf0);add(SmartioConfig.byteConsti1);add(SmartioConfig.byteConstk1);add(SmartioConfig.byteConstm1);add(SmartioConfig.byteConstl1);add(SmartioConfig.byteConstj1);
                add(SmartioConfig.byteConstp1);add(SmartioConfig.byteConstr1);add(SmartioConfig.byteConstv1);add(SmartioConfig.byteConsts1);add(SmartioConfig.byteConstt1);add(SmartioConfig.byteConstu1);add(SmartioConfig.byteConstq1);add(SmartioConfig.byteConstU0);
                add(SmartioConfig.byteConstW0);add(SmartioConfig.byteConstX1);add(SmartioConfig.byteConsty1);add(SmartioConfig.byteConsta1);add(SmartioConfig.byteConstX0);add(SmartioConfig.byteConstY0);add(SmartioConfig.byteConstZ0);add(SmartioConfig.byteConstV0);
                add(SmartioConfig.byteConstn1);add(SmartioConfig.byteConsti0);add(SmartioConfig.byteConstm0);add(SmartioConfig.byteConstj0);add(SmartioConfig.byteConstk0);add(SmartioConfig.byteConstl0);add(SmartioConfig.byteConsto1);add(SmartioConfig.byteConstb1);
                add(SmartioConfig.byteConstd1);add(SmartioConfig.byteConsth1);add(SmartioConfig.byteConste1);add(SmartioConfig.byteConstf1);add(SmartioConfig.byteConstg1);add(SmartioConfig.byteConstc1);add(SmartioConfig.byteConstY1);add(SmartioConfig.byteConsta2);
                add(SmartioConfig.byteConstc2);add(SmartioConfig.byteConstb2);add(SmartioConfig.byteConstZ1);add(SmartioConfig.byteConstQ1);add(SmartioConfig.byteConstS1);add(SmartioConfig.byteConstU1);add(SmartioConfig.byteConstT1);add(SmartioConfig.byteConstR1);
                add(SmartioConfig.byteConstG1);add(SmartioConfig.byteConstI1);add(SmartioConfig.byteConstK1);add(SmartioConfig.byteConstJ1);add(SmartioConfig.byteConstH1);add(SmartioConfig.byteConstL1);add(SmartioConfig.byteConstN1);add(SmartioConfig.byteConstP1);
                add(SmartioConfig.byteConstO1);add(SmartioConfig.byteConstM1);add(SmartioConfig.byteConstd2);add(SmartioConfig.byteConstf2);add(SmartioConfig.byteConsth2);add(SmartioConfig.byteConstg2);add(SmartioConfig.byteConste2);
    }};
    /**
     * Leaves type and payload null, so both must be set before toBytes, which unboxes type.
     */
    public Message2()
    {
        //default constructor
    }
    
    /**
     * Each record is a message's toBytes output after a prefix from AppUtils.intToBytes; unpack
     * reads that prefix as a 4-byte big-endian int, so the two stay paired only while intToBytes
     * writes that form. Messages of 3 and 1 bytes give a 12-byte payload: 4+3+4+1. An empty list
     * gives a packed message with an empty payload.
     */
    public static Message2 pack(ArrayList<Message2> msgs) throws IOException {
        ByteArrayOutputStream boutput = new ByteArrayOutputStream( );

        for(int i = 0; i < msgs.size(); i++)
        {
            Message2 m = msgs.get(i);
            byte[] m_data = m.toBytes();
            //write message length prepended to messages
            boutput.write(AppUtils.intToBytes(m_data.length));
            boutput.write(m_data);
            
        }
        byte[] messagedata = boutput.toByteArray();
        // Records are not encrypted here; only the three-argument constructor runs encrypt.
        return new Message2(Byte.valueOf(SmartioConfig.byteConstn0), messagedata);
    }
    
    /**
     * Returns an empty list for any other type or a null payload. For the 12-byte payload above,
     * offset goes 0, then 7 after the 3-byte record, then 12, where the loop stops.
     */
    public static ArrayList<Message2> unpack(Message2 msg)
    {
        ArrayList<Message2> messages = new ArrayList<>();
        if(msg.type.byteValue() == SmartioConfig.byteConstn0)
        {
            byte[] data = msg.payload;
            //unpack message here into individual messages
            int offset = 0;
            while (data == null ? false : (offset < data.length))
            {
                //disassemble message

                if(data.length - offset < 4)
                {
                    break;
                }
                byte[] numBuffer = AppUtils.copyBytes(data, offset, 4);
                
                int msgLength = ByteBuffer.wrap(numBuffer).order(ByteOrder.BIG_ENDIAN).getInt();
                offset += 4; //increment by length of message length
                // A zero, negative or overlong length stops parsing; records read before it are
                // still returned and the rest of the bytes are dropped.
                if(msgLength < 1 || msgLength > data.length - offset)
                {
                    break;
                }
                byte[] messageBuff = AppUtils.copyBytes(data, offset, msgLength);
                messages.add(new Message2(messageBuff));
                offset+=msgLength;
                
            }
        }
        return messages;
    }    
    
    /**
     * Types in cryptoTypes always count; conditional types count only while App.isConnected is
     * false, so the answer follows the connection state at the moment of the call.
     */
    public final boolean isEncrypted()
    {
        return this.cryptoTypes.contains(this.type) || (!App.getInstance().isConnected && this.conditionalTypes.contains(this.type));
    }
    
    /**
     * The payload is left as is unless test mode is on and the type qualifies; the byte-array
     * constructor does not call this, so a parsed message stays as received until a caller does.
     */
    public void decrypt()
    {
        if(SmartioConfig.isTestMode())
        {
            if(isEncrypted())
            {
                payload = CryptoHelper.getInstance().decrypt(payload);
            }
        }
    }
    
    public final void encrypt()
    {
        if(SmartioConfig.isTestMode())
        {
            if(isEncrypted())
            {
                payload = CryptoHelper.getInstance().encrypt(payload);
            }
        }
    }
    
    public Message2(Byte type, byte[] payload)
    {
        this.type = type;
        this.payload = payload;
    }
    
    /**
     * Unlike the two-argument constructor, this one passes the payload through encrypt at once,
     * under the same conditions.
     */
    public Message2(Byte type, byte[] payload, boolean unencrypted)
    {
        this.type = type;
        this.payload = payload;

        this.encrypt();
    }

    /**
     * A null or empty payload yields just the type byte, so every message serializes to at least
     * one byte; ByteArrayOutputStream does not in practice throw the declared IOException.
     */
    public byte[] toBytes()
    {
        ByteArrayOutputStream boutput = new ByteArrayOutputStream( );
        boutput.write(this.type.byteValue());
        if(payload != null)
        {
            if(payload.length > 0)
            {
                try {
                    boutput.write(payload);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
        byte[] messageBytes = boutput.toByteArray();
        return messageBytes;
    }

    /**
     * Needs at least one byte, since index 0 is read unchecked; the rest becomes the payload with
     * no decryption.
     */
    public Message2(byte[] msgBuff)
    {
        this.type = msgBuff[0];
        this.payload = AppUtils.copyBytes(msgBuff, 1, msgBuff.length - 1);
    }

}
