/*
 * Stand-in for gdx-pay's Google Play Billing purchase manager, which no package registry here serves.
 * There is no store behind it: it installs at once and answers every purchase as not paid (cancelled),
 * and a restore finds nothing. Only a test's own call of sellForTest may make it sell.
 */
package com.badlogic.gdx.pay.android.googlebilling;

import android.app.Activity;

import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

public class PurchaseManagerGoogleBilling implements PurchaseManager {
    private PurchaseObserver observer;
    private boolean sells;

    public PurchaseManagerGoogleBilling(Activity activity) {
    }

    /** For tests only: lets the next purchases succeed. */
    public void sellForTest(boolean sells) {
        this.sells = sells;
    }

    @Override
    public String storeName() {
        return PurchaseManagerConfig.STORE_NAME_ANDROID_GOOGLE;
    }

    @Override
    public void install(PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
        this.observer = observer;
        observer.handleInstall();
    }

    @Override
    public boolean installed() {
        return observer != null;
    }

    @Override
    public void dispose() {
        observer = null;
    }

    @Override
    public void purchase(String identifier) {
        if (!sells) {
            observer.handlePurchaseCanceled();
            return;
        }
        Transaction transaction = new Transaction();
        transaction.setIdentifier(identifier);
        transaction.setStoreName(storeName());
        transaction.setOrderId("test-" + System.currentTimeMillis());
        transaction.setPurchaseTime(new java.util.Date());
        observer.handlePurchase(transaction);
    }

    @Override
    public void purchaseRestore() {
        observer.handleRestore(new Transaction[0]);
    }

    @Override
    public Information getInformation(String identifier) {
        return Information.UNAVAILABLE;
    }
}
