package com.selvoro.multishow.mswst.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

/**
 * Keeps the source JSON so any subclass can be parcelled as class name plus JSON text and rebuilt
 * through its JSONObject constructor.
 */
public abstract class BaseJsonModel implements Parcelable {

	private JSONObject _baseJson;

	public BaseJsonModel(JSONObject jsonObject) {
		_baseJson = jsonObject;
	}

	/**
	 * Reads only the JSON string, so it does not match writeToParcel, which writes the class name
	 * first.
	 */
	public BaseJsonModel(Parcel in) {
		this(strToJson(in.readString()));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// The class name is written before the JSON; CREATOR reads both back in this order.
		dest.writeString(getClass().getName());
		dest.writeString(_baseJson.toString());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel in) {

			// recuperando class base
			String strClasse = in.readString();
			String strJson = in.readString();

			// objeto a ser retornado
			Object obj = null;

			try {

				// Rebuilding needs a public constructor taking exactly JSONObject; inner classes
				// such as Foto or DestaqueModel lack one, so any failure is logged and null is
				// returned.
				Class<?> iClass = Class.forName(strClasse);
				// pegando construtor da classe e recriando objeto com o json recuperado
				obj = iClass.getConstructor(JSONObject.class).newInstance(strToJson(strJson));

			} catch (Exception e) {
				Log.d("BaseJsonModel", "Erro ao recriar classe via Parcelable CREATOR.");
				e.printStackTrace();
			}

			return obj;
		}

		@Override
		public Object[] newArray(int size) {
			return new BaseJsonModel[size];
		}
	};

	/**
	 * Recria um JSONObject a partir de uma String
	 * @param strJson String json
	 * @return JSONOjbect
	 */
	public static JSONObject strToJson(String strJson) {

		// jsonBase recriado
		JSONObject jsonBase = null;

		// Returns null for invalid JSON, leaving callers with a null base object.
		try {
			jsonBase = new JSONObject(strJson);
		} catch (Exception e) {
			Log.d("BaseJsonModel", "Erro ao recriar jsonObject base do objeto.");
			e.printStackTrace();
		}

		return jsonBase;
	}
}
