package app.processor;

import android.content.Context;

import app.sync.ContactLoader;
import app.sync.ContactManager;
import app.transfer2.CategoryList;

import com.zenvira.smartio.App;
import com.zenvira.smartio.models.Contact;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The receiver's contact writer: a worker thread that takes each received contact (a ContactLoader), fills it from
 * its JSON, skips it when the phone already has it, else inserts it with its photo, and reports each to the
 * receiver under its id on the sender. The ids saved since the last clear are kept (getPendingIds) so that a pause
 * can take them back out of the duplicate index.
 */
public class ContactSyncer implements Runnable {

    private final Context context;
    private final int remoteProtocol;
    private final SyncReporter reporter;
    private final LinkedBlockingQueue<ContactLoader> queue = new LinkedBlockingQueue<>();
    private final ArrayList<String> pendingIds = new ArrayList<>();
    private volatile boolean stopping;
    private volatile boolean aborted;
    private volatile Thread worker;

    public ContactSyncer(Context context, int remoteProtocol, SyncReporter reporter) {
        this.context = context;
        this.remoteProtocol = remoteProtocol;
        this.reporter = reporter;
    }

    public void enqueue(ContactLoader loader) {
        if (!aborted) {
            queue.add(loader);
        }
    }

    @Override
    public void run() {
        worker = Thread.currentThread();
        try {
            while (!aborted && !(stopping && queue.isEmpty())) {
                ContactLoader loader = queue.poll(200, TimeUnit.MILLISECONDS);
                if (loader != null) {
                    save(loader);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private void save(ContactLoader loader) {
        if (loader.json != null) {
            loader.load();
        }
        Contact contact = loader.contact;
        String senderId = String.valueOf(contact.getReferenceId());
        boolean saved;
        ContactManager contacts = App.getInstance().contactLoader;
        if (contacts != null && contacts.isDuplicate(contact)) {
            saved = true;
        } else {
            saved = ContactManager.insertContact(contact, photoFile(loader));
        }
        if (saved) {
            synchronized (pendingIds) {
                pendingIds.add(senderId);
            }
        }
        reporter.reportResult(CategoryList.contactsType, saved, senderId, false);
    }

    /** The contact's photo written to a file for ContactManager, or null when it has none. */
    private String photoFile(ContactLoader loader) {
        byte[] photo = loader.pictureWriter == null ? null : loader.pictureWriter.getPicture();
        if (photo == null) {
            return null;
        }
        try {
            File file = File.createTempFile("contact", ".png", context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<String> getPendingIds() {
        synchronized (pendingIds) {
            return new ArrayList<>(pendingIds);
        }
    }

    public void clearPendingIds() {
        synchronized (pendingIds) {
            pendingIds.clear();
        }
    }

    /** Saves what is queued, then ends. */
    public void stopGracefully() {
        stopping = true;
    }

    /** Ends now; force also drops what is queued. */
    public void abort(boolean force) {
        if (force) {
            queue.clear();
        }
        aborted = true;
    }

    public void interruptWorkers() {
        Thread thread = worker;
        if (thread != null && aborted) {
            thread.interrupt();
        }
    }

    public void clearPendingOperations() {
        queue.clear();
    }

    public void clearBatchContacts() {
        clearPendingIds();
    }
}
