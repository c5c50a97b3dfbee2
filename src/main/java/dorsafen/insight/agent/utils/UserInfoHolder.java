/*
 * Holds user profile details (ids, name, gender, age, category, postal address, country) and
 * serialises them to JSON. toJSON nests street, city, state and postcode under "address" and keeps
 * country at the top level. Every getter, setter and toJSON is synchronized on the instance.
 */
package dorsafen.insight.agent.utils;

import dorsafen.nmp.sdk.NMPLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * internal class for holding user informations
 * 
 * 
 */
public class UserInfoHolder implements IJSONSerializable {

    private static final String TAG = "UserInfoHolder";
    /**
     * Every field starts null. org.json's put removes the key for a null value, so unset fields
     * are left out: with only a user id set the output is {"userId":…,"address":{}}.
     */
    private String mUserId;
    private String mAccountId;
    private String mFullName;
    private String mGender;
    /**
     * Boxed so the age can stay unset; a null age is left out of the JSON.
     */
    private Integer mAge;
    private String mAgeRange;
    private String mCategory;
    private String mStreet;
    private String mCity;
    private String mState;
    private String mPostcode;
    private String mCountry;

    public synchronized String getAccountId() {
        return mAccountId;
    }

    public synchronized Integer getAge() {
        return mAge;
    }

    public synchronized String getAgeRange() {
        return mAgeRange;
    }

    public synchronized String getCategory() {
        return mCategory;
    }

    public synchronized String getCity() {
        return mCity;
    }

    public synchronized String getCountry() {
        return mCountry;
    }

    public synchronized String getFullName() {
        return mFullName;
    }

    public synchronized String getGender() {
        return mGender;
    }

    public synchronized String getPostcode() {
        return mPostcode;
    }

    public synchronized String getState() {
        return mState;
    }

    public synchronized String getStreet() {
        return mStreet;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized void setAccountId(final String accountId) {
        mAccountId = accountId;
    }

    public synchronized void setAge(final Integer age) {
        mAge = age;
    }

    public synchronized void setAgeRange(final String ageRange) {
        mAgeRange = ageRange;
    }

    public synchronized void setCategory(final String category) {
        mCategory = category;
    }

    public synchronized void setCity(final String city) {
        mCity = city;
    }

    public synchronized void setCountry(final String country) {
        mCountry = country;
    }

    public synchronized void setFullName(final String fullName) {
        mFullName = fullName;
    }

    public synchronized void setGender(final String gender) {
        mGender = gender;
    }

    public synchronized void setPostcode(final String postcode) {
        mPostcode = postcode;
    }

    public synchronized void setState(final String state) {
        mState = state;
    }

    public synchronized void setStreet(final String street) {
        mStreet = street;
    }

    public synchronized void setUserId(final String userId) {
        mUserId = userId;
    }

    @Override
    public synchronized JSONObject toJSON() {
        JSONObject outerObject = new JSONObject();
        // Always created and added, so "address" appears even when it has no entries.
        JSONObject addressInnerObject = new JSONObject();
        try {
            outerObject.put("userId", getUserId());
            outerObject.put("accountId", getAccountId());
            outerObject.put("fullName", getFullName());
            outerObject.put("gender", getGender());
            outerObject.put("age", getAge());
            outerObject.put("ageRange", getAgeRange());
            outerObject.put("category", getCategory());
            addressInnerObject.put("street", getStreet());
            addressInnerObject.put("city", getCity());
            addressInnerObject.put("state", getState());
            // The JSON key is "postCode", spelt differently from the getter.
            addressInnerObject.put("postCode", getPostcode());
            // Country sits beside the other top-level fields, not inside "address".
            outerObject.put("country", getCountry());
            outerObject.put("address", addressInnerObject);

        } catch (JSONException e) {
            NMPLog.e(TAG, "Error whilst building json user information: " + e.getMessage());
            // Unlike ContentInfoHolder, a failure here returns null rather than a partly filled
            // object, so callers must check for null.
            return null;
        }
        return outerObject;
    }
}
