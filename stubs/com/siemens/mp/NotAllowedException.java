// Stand-in for the Siemens phone API, which no registry serves.
package com.siemens.mp;

public class NotAllowedException extends Exception {
}
