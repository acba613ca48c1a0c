/*
 * Keeps the save text as a static JSON string and moves it between SharedPreferences, byte arrays
 * and the snapshot code. loadFromJson is the shared check: it returns its input unchanged when the
 * input parses as a JSON object, returns null for null, blank or invalid text, and logs each key.
 */
package org.garlebex.google.billing.savegames;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveGameManager {

        private static final String TAG = "GSM_BILLING";

        public static String saveInfo;

        public static int coinNum;

        /**
         * Encodes with the platform default charset, which is UTF-8 on Android. saveInfo must be
         * non-null.
         */
        public static byte[] toBytes(){
            Log.i(TAG,"json toBytes:"+saveInfo);

            return  saveInfo.getBytes();
        }

        public static void saveLocalData(SharedPreferences sharedPreferences, String gameName, String jsonText){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(gameName, jsonText);
            editor.apply();//提交保存数据

        }
        public static void loadLocalData(SharedPreferences sharedPreferences, String gameName){
            // A missing key gives "", which loadFromJson turns into null.
            String jsonStr = sharedPreferences.getString(gameName,"");
            saveInfo = loadFromJson(jsonStr);
        }

        public static String byteToStr(byte[] bytes){
            if(bytes==null)return null;
            else{
                return loadFromJson(new String(bytes));
            }
        }

        public static String parseMsg(String msg){
            Log.i(TAG,"toString："+msg);
            // Returns msg unchanged even when it is not valid JSON; the call only logs.
            loadFromJson(msg);
            return msg;
        }

        public static String loadFromJson(String jsonString){
            Log.i(TAG,"解析json字符串:"+jsonString);
            String result;
            // For example, "  " returns null here, and "[1]" returns null from the catch because
            // the JSONObject constructor rejects it.
            if(jsonString==null||jsonString.trim().equals(""))return null;
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> sIterator = jsonObject.keys();
                while (sIterator.hasNext()) {
                    String key = sIterator.next();
                    String value = jsonObject.optString(key);
                    Log.i(TAG,"key:"+key+"key:"+value);
                }
                result=jsonString;
            }catch (Exception e){
                result=null;
                Log.i(TAG,"解析json字符串 error:"+e.getMessage());
            }

            return result;
        }

        /**
         * For example, a coinNum of 30 gives {"coinNum":30}.
         */
        public static String writeJson(){

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("coinNum", coinNum);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
}
