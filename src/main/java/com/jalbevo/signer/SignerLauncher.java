package com.jalbevo.signer;

/** Separate launcher entry point for the signer app. */
public class SignerLauncher {
    /**
     * Entry class that doesn't extend Application and only hands off to SignerApp.main.
     */
    public static void main(String[] args) { SignerApp.main(args); }
}
