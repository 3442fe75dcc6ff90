/*
 * Abstract AsyncTask base that hands subclasses an Amazon Cognito Sync client built from session
 * credentials stored in ServicePreference. Subclasses work through the protected context and
 * syncClient fields and reach the callback only through getServiceCallback.
 */
package com.melreza.webservice.sdk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.cognitosync.AmazonCognitoSync;
import com.amazonaws.services.cognitosync.AmazonCognitoSyncClient;
import com.melreza.webservice.sdk.model.ServicePreference;
import com.melreza.webservice.sdk.model.auth.CognitoDataModel;

public abstract class SyncPreferenceTask extends AsyncTask<Void, Integer, String> {

    protected final Context context;
    protected AmazonCognitoSync syncClient;

    private ServiceCallback serviceCallback;

    public SyncPreferenceTask(Context context) {
        this.context = context;

        // The client is made once here, so credentials saved after construction are not used
        // unless syncClient is rebuilt, and subclasses must allow it to be null.
        syncClient = createCognitoSyncClient();

    }

    /**
     * This is called from the constructor, so an override runs before the subclass's own field
     * initializers.
     */
    protected AmazonCognitoSync createCognitoSyncClient(){

        AmazonCognitoSyncClient cognitoSyncClient = null;

        // A client is built only when the credentials are stored; otherwise this returns null.
        if (ServicePreference.isCredentialsParamsExist(context)){

            CognitoDataModel dataModel = ServicePreference.getCognitoDataFromPreference(context);

            BasicSessionCredentials credentials = new BasicSessionCredentials(
                    dataModel.getAccessKey(),
                    dataModel.getSecretKey(),
                    dataModel.getSessionToken());

            cognitoSyncClient = new AmazonCognitoSyncClient(credentials);

        }

        return cognitoSyncClient;
    }


    public ServiceCallback getServiceCallback() {
        return serviceCallback;
    }

    public void setServiceCallback(ServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
    }
}
