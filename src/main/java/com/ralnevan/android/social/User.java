/*
 * Holds a user's profile values and converts them to and from org.json objects using the keys in
 * Field. createFromJson builds a fresh User and fills it through setFromJson, which reads every
 * Field key and passes the id through stripUserId. toJson writes every key back, while
 * toJsonForUnity writes the same keys except grade. Fields start as empty strings, zero or false.
 */
package com.ralnevan.android.social;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	private String id = "";
	private String displayName = "";
	private String nickname = "";
	private String aboutMe = "";
	private int age = 0;
	private String birthday = "";
	private String gender = "";
	private int grade = 0;
	private boolean hasApp = false;
	private String thumbnailUrl = "";
	private String jobType = "";
	private String bloodType = "";
	private boolean verified = false;
	private boolean famous = false;

	/**
	 * Maps each profile property to its JSON key, and the keys are shared by parsing, serialising
	 * and fieldsToJsonArray. The two flags use isVerified and isFamous as keys, which differ from
	 * the Java field names.
	 */
	public enum Field {
		ID("id"), DISPLAY_NAME("displayName"), NICKNAME("nickname"), ABOUT_ME(
				"aboutMe"), AGE("age"), BIRTHDAY("birthday"), GENDER("gender"), GRADE(
				"grade"), HAS_APP("hasApp"), THUMBNAIL_URL("thumbnailUrl"), JOB_TYPE(
				"jobType"), BLOOD_TYPE("bloodType"), IS_VERIFIED("isVerified"), IS_FAMOUS(
				"isFamous");

		private String key;

		private Field(String key) {
			this.key = key;
		}

		public final String getKey() {
			return key;
		}
	}

	/**
	 * Turns a selection of fields into a JSON array of their keys in the given order, so {ID, AGE}
	 * becomes ["id","age"]. A null array throws IllegalArgumentException, and an empty one yields
	 * an empty array.
	 */
	public static JSONArray fieldsToJsonArray(Field[] fields) {
		JSONArray jsonFields = new JSONArray();
		if (fields == null) {
			throw new IllegalArgumentException(
					"The fields argument for User.fieldsToJsonArray() is null.");
		}
		for (Field field : fields) {
			jsonFields.put(field.getKey());
		}
		return jsonFields;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public boolean isHasApp() {
		return hasApp;
	}

	public void setHasApp(boolean hasApp) {
		this.hasApp = hasApp;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getBloodType() {
		return bloodType;
	}

	public void setBloodType(String bloodType) {
		this.bloodType = bloodType;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setIsVerified(boolean verified) {
		this.verified = verified;
	}

	public boolean isFamous() {
		return this.famous;
	}

	public void setIsFamous(boolean famous) {
		this.famous = famous;
	}

	/**
	 * Keeps only the second colon-separated part: "x:123" gives "123" and "a:b:c" gives "b". Ids
	 * without a colon come back unchanged, and null stays null.
	 */
	public static String stripUserId(String userId) {
		if (userId == null) {
			return null;
		}
		if (userId.contains(":")) {
			return userId.split(":")[1];
		}
		return userId;
	}

	public static User createFromJson(JSONObject jsonUser) {
		User retUser = new User();
		retUser.setFromJson(jsonUser);
		return retUser;
	}

	/**
	 * Overwrites every property, not only the keys present in the JSON. optString gives an empty
	 * string for a missing key, and optInt and optBoolean give 0 or false for a missing or
	 * unconvertible one, so values absent from a partial object reset to those defaults.
	 */
	public void setFromJson(JSONObject jsonUser) {
		// The stored id is the stripped form, so "x:123" is kept as "123" and toJson later writes
		// "123".
		setId(stripUserId(jsonUser.optString(Field.ID.getKey())));
		setDisplayName(jsonUser.optString(Field.DISPLAY_NAME.getKey()));
		setNickname(jsonUser.optString(Field.NICKNAME.getKey()));
		setAboutMe(jsonUser.optString(Field.ABOUT_ME.getKey()));
		setAge(jsonUser.optInt(Field.AGE.getKey()));
		setBirthday(jsonUser.optString(Field.BIRTHDAY.getKey()));
		setGender(jsonUser.optString(Field.GENDER.getKey()));
		setGrade(jsonUser.optInt(Field.GRADE.getKey()));
		setHasApp(jsonUser.optBoolean(Field.HAS_APP.getKey()));
		setThumbnailUrl(jsonUser.optString(Field.THUMBNAIL_URL.getKey()));
		setJobType(jsonUser.optString(Field.JOB_TYPE.getKey()));
		setBloodType(jsonUser.optString(Field.BLOOD_TYPE.getKey()));
		setIsVerified(jsonUser.optBoolean(Field.IS_VERIFIED.getKey()));
		setIsFamous(jsonUser.optBoolean(Field.IS_FAMOUS.getKey()));
	}

	/**
	 * Writes all fourteen keys with the current values. A JSONException from put is printed, and
	 * the object built up to that point is returned instead of the exception propagating.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(Field.ID.getKey(), getId());
			json.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
			json.put(Field.NICKNAME.getKey(), getNickname());
			json.put(Field.ABOUT_ME.getKey(), getAboutMe());
			json.put(Field.AGE.getKey(), getAge());
			json.put(Field.BIRTHDAY.getKey(), getBirthday());
			json.put(Field.GENDER.getKey(), getGender());
			json.put(Field.GRADE.getKey(), getGrade());
			json.put(Field.HAS_APP.getKey(), isHasApp());
			json.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
			json.put(Field.JOB_TYPE.getKey(), getJobType());
			json.put(Field.BLOOD_TYPE.getKey(), getBloodType());
			json.put(Field.IS_VERIFIED.getKey(), isVerified());
			json.put(Field.IS_FAMOUS.getKey(), isFamous());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Same as toJson but without the grade key, giving thirteen keys; errors are handled the same
	 * way.
	 */
	public JSONObject toJsonForUnity() {
		JSONObject json = new JSONObject();
		try {
			json.put(Field.ID.getKey(), getId());
			json.put(Field.DISPLAY_NAME.getKey(), getDisplayName());
			json.put(Field.NICKNAME.getKey(), getNickname());
			json.put(Field.ABOUT_ME.getKey(), getAboutMe());
			json.put(Field.AGE.getKey(), getAge());
			json.put(Field.BIRTHDAY.getKey(), getBirthday());
			json.put(Field.GENDER.getKey(), getGender());
			json.put(Field.HAS_APP.getKey(), isHasApp());
			json.put(Field.THUMBNAIL_URL.getKey(), getThumbnailUrl());
			json.put(Field.JOB_TYPE.getKey(), getJobType());
			json.put(Field.BLOOD_TYPE.getKey(), getBloodType());
			json.put(Field.IS_VERIFIED.getKey(), isVerified());
			json.put(Field.IS_FAMOUS.getKey(), isFamous());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
}
