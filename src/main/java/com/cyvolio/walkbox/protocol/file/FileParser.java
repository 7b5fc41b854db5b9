/*
 * Parses a single File straight from the given JSON object without reading any "rtn" code, and
 * derives the error purely from whether the factory produced a File: null gives 200000005,
 * anything else 0.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONObject;

public class FileParser extends JSONLoaderParser {

    private static final String TAG = "FileParser";
    private File mFile;
    
    public FileParser() {
        Util.log(TAG, "New a FileParser Object");
    }
    
    @Override
    public Object getResult() {
        return mFile;
    }

    @Override
    public void parse(JSONObject jsonObj) {
        mFile = File.createFileFromJSONObject(jsonObj);
    }

    @Override
    public int getError() {
        if (null == mFile) {
            return 200000005;
        }
        else {
            return 0;
        }
    }

}
