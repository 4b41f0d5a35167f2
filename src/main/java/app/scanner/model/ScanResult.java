/*
 * Plain holder for scanned text, created empty and filled through its public field.
 */
package app.scanner.model;

public class ScanResult{

    public String text;
    public ScanResult(){
    }
}
