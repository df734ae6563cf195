package kr.co.cyviro.insight.lib.postback;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.util.DateUtil;
import kr.co.cyviro.insight.lib.util.DebugLog;
import kr.co.cyviro.insight.lib.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class PostbackManager {

	private static PostbackManager instance;
	
	// 로컬 데이터 저장소 객체
	private PreferenceStore store;
	
	/**
	 * Lazily created; the context of the first call opens the store, and later contexts are
	 * ignored.
	 */
	public static PostbackManager getInstance(Context pContext){
		if(instance == null){
			instance = new PostbackManager(pContext);
		}
		
		return instance;
	}	
	
	public PostbackManager(Context pContext) {
		store = new PreferenceStore(pContext, "postbackDB");

		if (CyviRoCore.FLAG_OF_PRINT_LOG) DebugLog.log("DEBUG_CYVIRO_POSTBACK", "CyviroPostback init.");
	}
		
	
	/**
	 * 로컬 저장소에 저장된 리퍼러를 삭제한다
	 */
	public void removeReferrer() {
		// Errors are printed, not thrown.
		try{
			if(store.getString("referrer") != null && store.getString("referrer").length() > 0) {
				store.remove("referrer");				
			}			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	public void parseUrl(String pUrl) {
		try {

			if (CyviRoCore.FLAG_OF_PRINT_LOG) DebugLog.log("DEBUG_CYVIRO_POSTBACK", "URL : " + pUrl + " / EXPIRE : " + 7);			
			
			if(pUrl != null && pUrl.length() > 0){
				String strUrl = pUrl;
				// Keep only the text after the first '?'; any later '?' becomes "%3F", so
				// "x?a=1?b" gives "a=1%3Fb".
				if(strUrl.indexOf("?") >= 0) {
					strUrl = strUrl.substring(strUrl.indexOf("?")+1, strUrl.length());
					if(strUrl.indexOf("?") >= 0){
						strUrl = strUrl.replaceAll("\\?", URLEncoder.encode("?", "utf-8"));
					}
				}
	
				if(strUrl.matches(".*(_wtpst).*")
				   || strUrl.matches(".*(mat_source|mat_medium|mat_kwd|mat_campaign|mat_affiliate|mat_affiliate_sub|fb_source|utm_source|utm_medium|utm_campaign|utm_term|utm_contents|ocmp|mat_period|mat_click_period|WACampaign|WASource|WAApp|WAClassification|WAAd|WALocation|WAKeyword|postm|postv).*")
				   || strUrl.matches(".*(_wts|_wtm|_wtw|_wtc|_wtaffid|_wtp|_cps|_cpc|_cpp|_cpg|_cpa|_cpl|_cpw|_pbp|_pbv|ocmp|fb_source|utm_source|utm_medium|utm_campaign|utm_term|utm_contents|_wtcid|_wtpid|_wtidfa|_wtgpid|_wtpst|_wtckp|_wtclkTime|_wtufn).*")) {
					// Play Store organic and "(not set)" referrers are never stored.
					if(!strUrl.equals("utm_source=google-play&utm_medium=organic")
					   && !strUrl.equals("utm_source=(not set)&utm_medium=(not set)")) {
						// Stored only when a source and campaign pair, mat_ or _wt, is present.
						if((strUrl.indexOf("mat_source") >= 0 && strUrl.indexOf("mat_campaign") >= 0)
							|| (strUrl.indexOf("_wts") >= 0 && strUrl.indexOf("_wtc") >= 0)) {
								
							// 수집된 리퍼러 정보를 로컬 영역에 저장한다
							store.putString("referrer", strUrl);

						}
					}
				}
			}
		
		// URL에서 postm과 postv 값을 추출해냄
		String postm = DateUtil.getParameter(pUrl, "postm");
		// Read from the full pUrl, not the trimmed query.
		String postv = DateUtil.getParameter(pUrl, "postv");
		
			// 포스트 백 메소드와 변수가 존재할 경우
			if(postm != null && !postm.equals("") && postv != null && !postv.equals("")){
				// Expiry is seven days from the device clock, kept in millis after the last ';' of
				// the stored value.
				Calendar exp = Calendar.getInstance();
				exp.add(Calendar.DAY_OF_YEAR, 7);
				
				// postv 값과 만료 시간을 ';'로 조합 예) postv;1411347133742
				postv = postv+";"+exp.getTimeInMillis();
				
				// 새로운 키와  만료 시간 포함된  postv로 key + value 데이터 저장
				store.putString(postm, postv);
				// postback 이름으로 key format 데이터 storing
				store.putString("postback", postm);
				
				if (CyviRoCore.FLAG_OF_PRINT_LOG) DebugLog.log("DEBUG_CYVIRO_POSTBACK", "postm : " + postm + " / postv : " + postv);
			} else {
				if (CyviRoCore.FLAG_OF_PRINT_LOG) DebugLog.log("DEBUG_CYVIRO_POSTBACK", "postm & postv is null.");
			}
			
			/* 쿠키 만료 처리 code Start */
			
			// 사용자 기기의 현재 시간을 Calendar 객체에 세팅
			Calendar now = Calendar.getInstance();
			// 로컬 데이터 스토어에 저잖된 모든 데이터를 Map객체에 세팅
			Map<String, ?> item = store.getAll();
			
			// 하기의 알고리즘을 위해서 로컬 데이터 스토어의 아이템 key set을 순회하기 위한 Iterator 생성 
			Iterator<String> iterator = item.keySet().iterator();
			
			// Object String 용 포인터  변수 생성
			String key = "";
			String value = "";
			
			// Object long 용 포인터 변수 생성
			long time = 0L;
			
			// 아이템 리스트의 끝까지 순회
			while(iterator.hasNext()){
				// Values are cast to String, so every entry in this store is expected to be a
				// string.
				key = iterator.next();
				value = (String) item.get(key);
				
				if (CyviRoCore.FLAG_OF_PRINT_LOG) DebugLog.log("DEBUG_CYVIRO_POSTBACK", "CyviroPostback key : " + key + " / " + value);
				
				// postback, referrer 키는 만료 처리에서 제외
				if(!key.equals("postback") && !key.equals("referrer")){
					
					// 유효기간 확인
					if(key != null && value != null){
						// lastIndexOf lets a postv value holding ';' still parse;
						// "a;b;1411347133742" gives time 1411347133742.
						time = Long.parseLong(value.substring(value.lastIndexOf(";") + 1, value.length()));
						value = value.substring(0,  value.lastIndexOf(";"));
					}					
	
					// 유효기간이 만료되었을 경우 
					if(now.getTimeInMillis() > time) {
						// Expired entries go; "postback" and "referrer" never expire here.
						store.remove(key);						
						if (CyviRoCore.FLAG_OF_PRINT_LOG) DebugLog.log("DEBUG_CYVIRO_POSTBACK", "CyviroPostback.removePostbackItem : " + key);
					}					
				} 
			}
			/*  Code END */
			if (CyviRoCore.FLAG_OF_PRINT_LOG) DebugLog.log("DEBUG_CYVIRO_POSTBACK", "CyviroPostback.parseUrl : "+ store.getAll().toString());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns every stored entry, with postback values still carrying their ";millis" suffix. It
	 * is empty when nothing is stored, and a key JSON rejects is skipped.
	 */
	public JSONObject getPostbackJson() {
		
		JSONObject obj = new JSONObject();
		if (store != null) {
			Map<String, ?> map =  store.getAll();
			if (map != null && map.size() > 0) {
				String key = "";
				for(String k : map.keySet()) {
					key = k;
					try {
						if (CyviRoCore.FLAG_OF_PRINT_LOG) DebugLog.log("DEBUG_CYVIRO_POSTBACK", "CyviroPostback.getPostbackJosn : key = " + key + " / map.get(key) = " + map.get(key) );
						obj.put(key, map.get(key));						
					} catch (JSONException e) {
						
					}
				}
			}
		}
		
		return obj;
	}
}
