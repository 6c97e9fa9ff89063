/*
 * Produces a new Base64 string from a fixed embedded template by overwriting part of its bytes
 * with the caller's Base64-decoded bytes. The class's single method keeps no state.
 */
package com.zenlevex.cloudUtils;

import android.util.Base64;

public class LocalCert {
	
    /**
     * Returns null only when no marker pair is found: a marker at index 0 yields iStart 2, so
     * iStart stays 0 only on a miss. Any returned string decodes to the template's length.
     */
    public static String makeCert(String str) {
    	String strTemplate = "MIICATCCAaegAwIBAgIKUAHmCJC2e1DpkjAKBggqgRzPVQGDdTAgMRAwDgYDVQQDDAdBQkMyMDQ4MQwwCgYDVQQKDANBQkMwHhcNMjEwNTIwMDM0NjIxWhcNMjIwNTIwMDM0NjIxWjBYMRMwEQYDVQQDDAp0ZXN0MDMyMDAxMRowGAYDVQQLDBFQZXJzb25hbCBDdXN0b21lcjEKMAgGA1UEDAwBUzEMMAoGA1UECgwDQUJDMQswCQYDVQQGDAJDTjBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABM53Mbjux45wKdLniMx+yVyvWSZHuBm5zaPNWHKZxjYRVWochQ6rty7MTg4ydbxOjqB+44CKgyF4ucDzf/L1yu2jgZAwgY0wHwYDVR0jBBgwFoAUpmePRGtdbbZWr6sf+Gk/pgQXFKIwCQYDVR0TBAIwADBABgNVHR8EOTA3MDWgM6AxpC8wLTEPMA0GA1UEAwwGY3JsNDQxMQwwCgYDVQQLDANjcmwxDDAKBgNVBAoMA0FCQzAdBgNVHQ4EFgQUAZUhwtpyut5BROWjJpP5F+ASK6kwCgYIKoEcz1UBg3UDSAAwRQIhAM5zHTXvP26PL05Q4pRMx9jxgv//9nm9zSlXyXlnpuHjAiA1ZZitPUy51Wrh8VR1QbREoZgtN0GVkGX0AkEI48j4LQ==";

        byte[] bContent = Base64.decode(strTemplate, Base64.NO_WRAP);
        // find the first 0x00 0x04 marker; the given key bytes overwrite the template from just after it
        int iStart = 0;
        for(int i=0; i<bContent.length-1; i++){
        	if(bContent[i]==0x00 && bContent[i+1]==0x04){
        		iStart = i+2;
        		break;
        	}
        }
        if(iStart==0)
        	return null;
        
        byte[] bTempKey = Base64.decode(str, Base64.NO_WRAP);
        // The decoded input must fit in the bytes after the marker, or System.arraycopy throws
        // IndexOutOfBoundsException. For example, a marker at index 10 gives iStart 12, and a
        // 4-byte input fills indices 12 to 15 while the rest of the template stays unchanged.
        System.arraycopy(bTempKey, 0, bContent, iStart, bTempKey.length);
        
        return Base64.encodeToString(bContent, Base64.NO_WRAP);
    }

}
