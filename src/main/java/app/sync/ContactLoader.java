/*
 * Builds a Contact from a JSON string. When the contact carries a Base64 picture, load decodes it
 * and streams it through a PictureWriter created from the same JSON. With the JSON constructor,
 * contact holds no data until load runs. The second constructor takes both objects ready-made and
 * leaves json null.
 */
package app.sync;

import android.text.TextUtils;

import com.zenvira.smartio.models.Contact;
import com.zenvira.smartio.util.Base64Utils;

import streams.PictureWriter;

public class ContactLoader {

    public PictureWriter pictureWriter;
    public Contact contact;
    public String json;

    public ContactLoader(String json)
    {
        contact = new Contact();
        this.json = json;
    }

    public void load()
    {
        pictureWriter = new PictureWriter(json);
        contact.setValuesWithJson(json);
        // An empty picture skips the writer entirely. An IllegalArgumentException from decoding or
        // writing is printed, and endPicture still runs after beginPicture.
        if(!TextUtils.isEmpty(contact.getStringPicture64())) {
            pictureWriter.beginPicture();
            try {
                contact.getStringPicture64();
                byte[] byteArray = Base64Utils.decode(contact.getStringPicture64());
                pictureWriter.writePicture(byteArray);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            pictureWriter.endPicture();
        }

    }

    public ContactLoader(PictureWriter pictureWriter, Contact contact)
    {
        this.pictureWriter = pictureWriter;
        this.contact = contact;
    }
}
