/*
 * Converts JSON reply bodies from the server into model objects and small reply holders.
 * Json2HumyoFile builds a HumyoFile and its HumyoNode children. It reads optional fields through
 * the getSafe helpers, so an absent field becomes null or 0 instead of an exception, and it uses
 * processAction to turn action ids into codes from HumyoConstant.ACTION_MAP. The other Json2
 * methods each read one reply shape into a response holder or a plain string; any field they read
 * with a plain getter is required, and a missing one makes them throw JSONException. Every method
 * is static and keeps no state.
 */
package com.pelsavio.safesync.humyo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    public static HumyoFile Json2HumyoFile(String jsonHumyoFile)
            throws JSONException {
        // Only a body that is not a JSON object makes the constructor below throw; missing
        // top-level fields leave the result's values null or 0.
        HumyoFile mHFile = new HumyoFile();
        JSONObject json = new JSONObject(jsonHumyoFile);

        mHFile.setName(getSafeString(json, "name"));
        mHFile.setURI(getSafeString(json, "uri"));
        mHFile.setParent(getSafeString(json, "parent"));
        // The "items" value is passed on as the raw string, and "icon" becomes the type.
        mHFile
                .setCount(getSafeString(json, "items"));
        mHFile.setType(getSafeString(json, "icon"));
        // Both page values fall back to 0 when missing or unreadable as an int, so a real 0 cannot
        // be told apart from an absent value.
        mHFile.setPages(getSafeInt(json, "pages"));
        mHFile.setPage(getSafeInt(json, "page"));
        processAction(json, mHFile);

        JSONArray arrayNodes = getSafeArray(json, "node");
        if (arrayNodes != null) {
            for (int j = 0; j < arrayNodes.length(); j++) {
                // getJSONObject throws if an element of node is not an object, which ends the
                // whole parse instead of skipping that entry.
                JSONObject jsonNodes = arrayNodes.getJSONObject(j);
                HumyoNode node = new HumyoNode();

                node
                        .setDisplayModified(getSafeString(
                                jsonNodes,
                                "displayModified"));
                node.setDisplaySize(getSafeString(jsonNodes,
                        "displaySize"));
                node.setType(getSafeString(jsonNodes,
                        "icon"));
                node.setName(getSafeString(jsonNodes,
                        "name"));
                node.setThumb(getSafeString(jsonNodes,
                        "thumb"));
                String subRelativeURL = getSafeString(
                        jsonNodes,
                        "uri");
                // Relative node URIs are resolved against the parent file's URI
                if (subRelativeURL != null) {
                    // A uri that already begins with the API version prefix is used as is; any
                    // other, such as "photo.jpg", becomes the file's URI directly followed by
                    // "photo.jpg", with no separator inserted.
                    if (subRelativeURL.startsWith(HumyoConstant.API_VERSION)) {
                        node.setURI(subRelativeURL);
                    } else {
                        String realAbsoluteURL = mHFile.getURI()
                                + subRelativeURL;
                        node.setURI(realAbsoluteURL);
                    }
                }
                node.setContainer(getSafeString(jsonNodes,
                        "container"));
                node.setSharingURI(getSafeString(jsonNodes,
                        "sharingURI"));
                // Only the id of the public share entry is kept from the nested sharingData
                // string.
                node.setShareingPublicId(parseShareData(getSafeString(
                        jsonNodes, "sharingData")));
                node.setFormatsURI(getSafeString(jsonNodes,
                        "formatsURI"));

                processAction(jsonNodes, node);
                // The presence of an overlays array, even an empty one, marks the node as shared;
                // its contents are not read.
                JSONArray overlays = getSafeArray(jsonNodes,
                        "overlays");
                if (overlays != null) {
                    node.setIsShared(true);
                }

                mHFile.addNode(node);
            }
        }
        return mHFile;
    }

    /**
     * sharingData is itself a JSON string. Returns the id of the first node entry whose icon
     * equals "public" in any case. Returns null for null input, bad JSON or no match, and also
     * when an entry before the match lacks icon or the match lacks id, because each of those
     * throws and ends the search.
     */
    private static String parseShareData(String sharingData) {
        if (sharingData == null)
            return null;

        JSONObject jobj;
        try {
            jobj = new JSONObject(sharingData);
            JSONArray arrayNodes = jobj.getJSONArray("node");
            for (int i = 0; i < arrayNodes.length(); i++) {
                JSONObject jsonNodes = arrayNodes.getJSONObject(i);
                String icon = jsonNodes.getString("icon");
                if (icon.equalsIgnoreCase("public")) {
                    return jsonNodes.getString("id");
                }
            }
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * The getSafe helpers turn a JSONException into a default value, here null, so callers cannot
     * tell a missing key from a lookup that failed for another reason.
     */
    public static String getSafeString(JSONObject jobj, String Key) {
        String returnValue = null;
        try {
            returnValue = jobj.getString(Key);
        } catch (JSONException e) {
        }
        return returnValue;
    }

    /**
     * Returns 0 when the lookup throws.
     */
    public static int getSafeInt(JSONObject jobj, String Key) {
        int returnValue = 0;
        try {
            returnValue = jobj.getInt(Key);
        } catch (JSONException e) {
        }
        return returnValue;
    }

    /**
     * Returns null when the key is absent or its value is not an array.
     */
    public static JSONArray getSafeArray(JSONObject jobj, String Key) {
        JSONArray returnValue = null;
        try {
            returnValue = jobj.getJSONArray(Key);
        } catch (JSONException e) {
        }
        return returnValue;
    }

    /**
     * Returns null for an index out of range or an element that is not an object.
     */
    public static JSONObject getSafeObjectFromArray(JSONArray jobj, int index) {
        JSONObject returnValue = null;
        try {
            returnValue = jobj.getJSONObject(index);
        } catch (JSONException e) {
        }
        return returnValue;
    }

    /**
     * Adds one action for each entry whose id is a key of HumyoConstant.ACTION_MAP, in array
     * order. Entries that are not objects, lack an id or have an unmapped id are skipped silently,
     * and a repeated id is added each time it appears. Both HumyoFile and HumyoNode are passed in
     * as IAddAction.
     */
    private static void processAction(JSONObject jsonNodes, IAddAction node) {
        JSONArray arrayActions = getSafeArray(jsonNodes,
                "actions");
        if (arrayActions != null) {

            for (int i = 0; i < arrayActions.length(); i++) {
                JSONObject arrayItem = getSafeObjectFromArray(arrayActions, i);
                if (arrayItem != null) {
                    String actionItem = getSafeString(arrayItem,
                            "id");
                    if (actionItem != null) {
                        Integer repose = HumyoConstant.ACTION_MAP
                                .get(actionItem);
                        if (repose != null) {
                            node.addAction(repose);
                        }
                    }
                }
            }
        }

    }

    /**
     * Holds the result of a create-user call; email and expireDate stay null whenever code is
     * non-zero.
     */
    public static class CreateUserResponse {
        public String email = null;
        public String expireDate = null;
        public int code = 0;

        public CreateUserResponse(String _email, String _expiredDate, int _code) {
            email = _email;
            expireDate = _expiredDate;
            code = _code;
        }
    }

    /**
     * Expects the reply wrapped in a CreateUserResponse object with an integer ReturnCode. A code
     * of 0 requires Response.Email and Response.ExpireDate and throws if either is missing; any
     * other code is returned without reading Response.
     */
    public static CreateUserResponse Json2CreateUserResponse(String jsonCUStr)
            throws JSONException {
        JSONObject json = new JSONObject(jsonCUStr);
        json = json.getJSONObject("CreateUserResponse");
        int code = json.getInt("ReturnCode");
        CreateUserResponse cresponse;
        if (code != 0)
            cresponse = new CreateUserResponse(null, null, code);
        else {
            JSONObject subjson = json
                    .getJSONObject("Response");
            cresponse = new CreateUserResponse(subjson
                    .getString("Email"), subjson
                    .getString("ExpireDate"), code);
        }

        return cresponse;
    }

    /**
     * Holds the code, message and status of a POST reply as strings, with getters only.
     */
    public static class PostAPIResponse {
        public PostAPIResponse(String _code, String _message, String _status) {
            code = _code;
            message = _message;
            status = _status;
        }

        private String code = null;
        private String message = null;
        private String status = null;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getStatus() {
            return status;
        }

        public String toString() {
            return "PostAPIResponse [code=" + code + ", message=" + message
                    + ", status=" + status + "]";
        }

    }

    public static class LoginResponse extends PostAPIResponse {
        public LoginResponse(String _code, String _session, String _status) {
            // A login reply carries no message, so message is fixed to the empty string.
            super(_code, "", _status);
            sessionToken = _session;
        }

        private String sessionToken = null;

        public String getSessionToken() {
            return sessionToken;
        }

        public String toString() {
            return "LoginResponse [sessionToken=" + sessionToken + "]"
                    + super.toString();
        }
    }

    public static class ShareURIResponse extends PostAPIResponse {

        private String shareLink = null;

        public ShareURIResponse(String code, String message, String status,
                String shareLink) {
            super(code, message, status);
            this.shareLink = shareLink;
        }

        public String getShareLink() {
            return shareLink;
        }

        public String toString() {
            return "ShareURIResponse [shareLink=" + shareLink + "]"
                    + super.toString();
        }
    }

    /**
     * Code and Status are required and throw when missing; the lowercase sessiontoken key is
     * optional and gives a null token when absent.
     */
    public static LoginResponse Json2PostLoginResponse(String jsonPostLoginRes)
            throws JSONException {
        JSONObject json = new JSONObject(jsonPostLoginRes);
        LoginResponse loginRes = new LoginResponse(json
                .getString("Code"),
                getSafeString(json, "sessiontoken"), json
                        .getString("Status"));
        return loginRes;
    }

    public static PostAPIResponse Json2PostAPIResponse(String jsonPostAPIRes)
            throws JSONException {
        JSONObject json = new JSONObject(jsonPostAPIRes);
        // This generic reply has no message field, so message is always null.
        PostAPIResponse postAPIres = new PostAPIResponse(json
                .getString("Code"), null, json
                .getString("Status"));
        return postAPIres;
    }

    /**
     * The share link is the uri of the first element of added or, when that yields nothing, of the
     * first element of updated; it stays null if neither has one. Code and Status are required.
     */
    public static ShareURIResponse Json2ShareURLResponse(String json2ShareUrl)
            throws JSONException {
        JSONObject json = new JSONObject(json2ShareUrl);

        String shareURL = null;
        JSONArray arryItems;
        JSONObject item;
        arryItems = getSafeArray(json, "added");
        if (arryItems != null && arryItems.length() != 0) {
            item = arryItems.getJSONObject(0);
            shareURL = getSafeString(item, "uri");
        }

        if (shareURL == null) {
            arryItems = getSafeArray(json, "updated");
            if (arryItems != null && arryItems.length() != 0) {
                item = arryItems.getJSONObject(0);
                shareURL = getSafeString(item, "uri");
            }
        }

        ShareURIResponse shareRes = new ShareURIResponse(json
                .getString("Code"), null, json
                .getString("Status"), shareURL);

        return shareRes;
    }

    /**
     * Returns the dataURI of the first node whose format is MP3 or MP4, compared without case, and
     * null when none matches. A node without format, or a matching node without dataURI, throws.
     */
    public static String Json2StreamURL(String jsonStreamURL)
            throws JSONException {

        JSONObject json = new JSONObject(jsonStreamURL);
        JSONArray arrayNodes = json.getJSONArray("node");
        for (int i = 0; i < arrayNodes.length(); i++) {
            JSONObject jsonNodes = arrayNodes.getJSONObject(i);
            String formatType = jsonNodes.getString("format");
            if (formatType.equalsIgnoreCase("MP3"))
                return jsonNodes.getString("dataURI");
            if (formatType.equalsIgnoreCase("MP4"))
                return jsonNodes.getString("dataURI");
        }

        return null;
    }

    /**
     * Returns null both for a non-zero ReturnCode and for a successful Response without Token; a
     * missing wrapper, ReturnCode or Response throws.
     */
    public static String Json2GetToken(String json2GetToken)
            throws JSONException {
        JSONObject json = new JSONObject(json2GetToken);
        JSONObject subResponse = json
                .getJSONObject("GetTokenResponse");

        String result = null;
        int returnCode = subResponse.getInt("ReturnCode");
        if (returnCode != 0) {
            result = null;
        } else {
            JSONObject responseJson = subResponse
                    .getJSONObject("Response");
            result = getSafeString(responseJson, "Token");
        }
        return result;
    }

    /**
     * http_host is required, and its absence throws JSONException.
     */
    public static String getHttpHost(String json2HttpHost) throws JSONException {
        JSONObject json = new JSONObject(json2HttpHost);
        String result = json.getString("http_host");
        return result;
    }
}
