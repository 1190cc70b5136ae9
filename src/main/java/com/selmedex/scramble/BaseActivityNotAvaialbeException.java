package com.selmedex.scramble;

/**
 * Thrown when no current BaseActivity is available
 * */
public class BaseActivityNotAvaialbeException extends Exception {
}
