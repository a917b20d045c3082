/*
 * Creates the shared MessageStore when the process starts and keeps a static reference so code
 * without a Context can reach resources through getAppResources. Both are set only in onCreate, so the
 * accessors must not be used before it runs.
 */
package com.lorvetec.chirp;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.lorvetec.chirp.alarmdata.MessageStore;
import com.lorvetec.chirp.reading.Reading;

/**
 * Application class. Used to hold application level instances of context
 * and database.
 *
 */
public class ChirpApplication extends Application {
    private MessageStore database;
    private static Context appContext;

    public static Resources getAppResources() {
        return appContext.getResources();
    }

    public long saveMessage(Reading reading) {
        return database.insert(reading);
    }
    
    public boolean hasRecords() {
        return database.count() > 0;
    }

    public MessageStore getMessageStore(){
        return database;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        database = new MessageStore(this);
        appContext = this;
    }



    
}
