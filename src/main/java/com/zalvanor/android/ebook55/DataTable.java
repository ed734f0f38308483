/*
 * Empty public class with no fields or methods, so its instances carry no state.
 */
package com.zalvanor.android.ebook55;

public class DataTable {  
}
