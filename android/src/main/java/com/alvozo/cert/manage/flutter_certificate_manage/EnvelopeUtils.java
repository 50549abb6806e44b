/*
 * Declares an empty public class that has no fields or methods.
 */
package com.alvozo.cert.manage.flutter_certificate_manage;

public class EnvelopeUtils {
}
