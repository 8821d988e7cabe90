/*
 * Batches "last use" updates for OAuth tokens in MongoDB. Callers queue token codes with
 * addToTouch. A thread started by start() drains the queue about once a minute and sets the
 * lastUse field to the current time on each matching document. The queue is guarded by blocker,
 * which callers and the thread share. stop clears the loop flag and flushes pending codes at once,
 * and the thread leaves its loop once it next checks the flag.
 */
package com.priverix.navajo.enterprise.oauth.mongodb;

import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenToucher implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(TokenToucher.class);
    
    private final static long SLEEP_TIME_MS = 60000; // 1 minute
    
    /**
     * May hold the same code several times. Duplicates collapse into a set when the queue is
     * drained.
     */
    private List<String> toTouch;
    private Object blocker = new Object();
    
    private MongoCollection<Document> mongoCollection;
    
    private boolean keepTouching = false;
    
    public TokenToucher(MongoCollection<Document> c) {
        toTouch = new ArrayList<>();
        this.mongoCollection = c;
        this.keepTouching = true;
    }
    
    protected void addToTouch(String code) {
        synchronized(blocker) {
            toTouch.add(code);
        }
    }
    
    protected void stop() {
        keepTouching = false;
        try {
            touchTokens();
        } catch (Exception t) {
            logger.error("Exception on stopping TokenToucher", t);
        }
    }
    
    @Override
    public void run() {
        logger.debug("Starting TokenToucher thread!");
        while(keepTouching){
            try {
                // Checking the flag first lets a pending interrupt take the same path as an
                // interrupted sleep.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                touchTokens();
                Thread.sleep(SLEEP_TIME_MS);
            } catch ( InterruptedException e ) {
                logger.warn("Got interrupted! Will stop thread");
                keepTouching = false;
                touchTokens();
            } catch (Exception t) {
                logger.error("Exception on TokenToucher thread!", t);
            }      
        }
        logger.info("Stopping TokenToucher thread!");
    }
    
    private void touchTokens() {
        Set<String> todo;
        // The queue is copied and cleared under the lock, so the database writes run outside it
        // and addToTouch callers are not held up by them.
        synchronized (blocker ) {
            todo = new HashSet<>(this.toTouch);
            this.toTouch.clear();
        }
        if (! todo.isEmpty()) {
            logger.debug("Touching {} oauth tokens", todo.size());
            Date now = new Date();
            for (String code : todo) {
                Document update = new Document();
                // Only lastUse changes. The match is on code without upsert, so an unknown code
                // updates nothing.
                update.put("$set", new Document("lastUse", now));
                this.mongoCollection.updateOne(new Document("code", code), update);
            }
        }
    }
    /**
     * Each call starts another thread over this same instance and queue.
     */
    public void start() {
        new Thread(this).start();
    }
}
