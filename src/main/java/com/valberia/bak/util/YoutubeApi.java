/*
 * Wraps network lookups against a video service's JSON feeds and pages, turning the responses into
 * the app's entity objects and into maps of stream URLs keyed by Quality. Each public method fills
 * a template from CryptoUtil.decrypt with String.format, fetches it through HttpClient2 or a local
 * Apache HttpClient, and walks the parsed JSON or raw text. Most methods catch their own errors
 * and return whatever they had collected, so callers usually see an empty or partial result rather
 * than an exception. Stream lookups run in three stages: a fetch method cuts a marker-delimited
 * block from a page and splits it into entries, a parse method turns each entry into a
 * VideoStream, and a quality method keeps one URL per Quality. No state is kept between calls.
 */
package com.valberia.bak.util;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.valberia.bak.entity.Channel;
import com.valberia.bak.entity.Playlist2;
import com.valberia.bak.entity.VideoYoutube;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeApi {

	/**
	 * Only Published and ViewCount change the request in searchVideos; Relevance, Playlists and
	 * Channels add nothing to the URL there.
	 */
	public enum SearchOrder {
		Relevance, Published, ViewCount, Playlists, Channels
	};

	/**
	 * Keys of the maps returned by the URL lookups. The hd/sd methods only ever fill High and
	 * Medium, and only the stream-parsing methods can fill Low.
	 */
	public enum Quality {
		High, Medium, Low
	};

	/**
	 * Returns null if decryption, encoding or the fetch throws, because the list is created only
	 * after the response arrives. If parsing fails partway, it returns the suggestions added so
	 * far. The response must be a JSON array whose element 1 is an array of arrays, each holding
	 * the suggestion text at index 0.
	 */
	public static List<String> getSearchSuggestions(String strSearch) {
		List<String> suggestions = null;
		try {
			String strUrl = CryptoUtil.decrypt("07dDI3di+GHfcChhLKmRblYe0rUhgzKwy3yLg9DCu8oBQ8fuKac3ffRw3uUwTi79uXV7QYBVya5HSdL9lLlDr6SLTK8rAs747sdzoiqjojJB8hRIGDG6J3um4xTdTKgk2vxsFZtvk90Tv1dxENFUzQ==");
			// The search term is URL-encoded as UTF-8 before it is substituted into the template.
			String url = String.format(strUrl, URLEncoder.encode(strSearch, "UTF-8"));

			String strSource = HttpClient2.get(url);
			if (suggestions == null)
				suggestions = new ArrayList<String>();
			JSONArray array = new JSONArray(strSource);
			JSONArray suggestionArr = array.getJSONArray(1);
			String suggestion = "";
			for (int i = 0; i < suggestionArr.length(); i++) {
				JSONArray entry = suggestionArr.getJSONArray(i);
				suggestion = entry.getString(0);
				// Html.fromHtml drops markup and unescapes entities, so "a &amp; b" is stored as
				// "a & b".
				suggestion = Html.fromHtml(suggestion).toString();
				suggestions.add(suggestion);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return suggestions;
	}

	/**
	 * Requests one page of 20 entries starting at startIndex. The author, description, title,
	 * duration and video id fields are all required: the first entry missing any of them throws,
	 * which ends the loop and returns the videos already added.
	 */
	public static ArrayList<VideoYoutube> searchVideos(SearchOrder order, String keywords, int startIndex) {
		ArrayList<VideoYoutube> videos = new ArrayList<VideoYoutube>();
		String url = "";
		try {
			String strUrl = CryptoUtil
					.decrypt("hsCZveiveWUI9uNYNhFtd33aMSPqSiqWtiHln6wpKZcZ8/7uVMwbiI/FHN4gFDszNy8VCyqIo3cDcKmQNGg7hTzdtkm3IQNb99rgyU4Tbpta+uhOPDM1Ns9zN3pJf9WAn3lGb8nypLzwyC7AKZzkQXRkI2y1ckzU3iACvHqmV4u5zGYLPxhUpLgJI4sMjLjS2j8eY7Pv7ZDM5pamIvCyfhwDpynYfMirijNL6asdQO/JQdo5y2jNIZmW+yST4viRndG69CHvK0vSgcusForHSIqZv3NBeu29MIYmOShC9v3/mjj/AbjgFEkI5onHARx31Oj45t7dE/MTbwmk+/8/8R80QmKbPK7ZKlcv0ur+paBk3bMMfkhvKEPFTIaYIhxO");
			// Arguments in order: the encoded keywords, the start index, and the page size 20 as a
			// long.
			url = String.format(strUrl, URLEncoder.encode(keywords, "UTF-8"), startIndex, 20L);
			if (order == SearchOrder.Published) {
				url += "&orderby=published";
			} else if (order == SearchOrder.ViewCount) {
				url += "&orderby=viewCount";
			}
			String strJson = HttpClient2.get(url);
			// A null or empty response returns the empty list without any JSON parsing.
			if (TextUtils.isEmpty(strJson)) return videos;
			JSONObject jsonObject = new JSONObject(strJson);
			JSONObject obFeed = jsonObject.getJSONObject("feed");
			JSONArray videoArr = obFeed.getJSONArray("entry");
			for (int i = 0; i < videoArr.length(); i++) {
				JSONObject videoObject = videoArr.getJSONObject(i);
				JSONArray authorArr = videoObject.getJSONArray("author");
				JSONObject authorObject = authorArr.getJSONObject(0);
				JSONObject nameObject = authorObject.getJSONObject("name");
				String channelName = nameObject.getString("$t");

				JSONObject descObject = videoObject.getJSONObject("media$group").getJSONObject("media$description");
				String strDescription = descObject.getString("$t");

				JSONObject titleObject = videoObject.getJSONObject("media$group").getJSONObject("media$title");
				String strTitle = titleObject.getString("$t");

				JSONObject durationObject = videoObject.getJSONObject("media$group").getJSONObject("yt$duration");
				int duration = durationObject.getInt("seconds");

				JSONObject videoIdObject = videoObject.getJSONObject("media$group").getJSONObject("yt$videoid");
				String videoId = videoIdObject.getString("$t");

				// Rating and view count are optional and keep "" and 0 when the field is absent,
				// so their absence does not drop the entry.
				String rating = "";
				try {
					JSONObject averObject = videoObject.getJSONObject("gd$rating");
					rating = averObject.getString("average");
				} catch (Exception e) {

				}
				int numViews = 0;

				try {
					JSONObject vCount = videoObject.getJSONObject("yt$statistics");
					numViews = vCount.getInt("viewCount");
				} catch (Exception e) {
				}
				VideoYoutube vd = new VideoYoutube();
				vd.setAuthor(channelName);
				vd.setDescription(strDescription);
				vd.setTitle(strTitle);
				vd.setDuration(duration);
				vd.setVideoId(videoId);
				vd.setRating(rating);
				vd.setViewCount(numViews);
				videos.add(vd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videos;
	}

	/**
	 * Unlike searchVideos, each field is read in its own try block, so a missing field leaves its
	 * default ("" or 0) and the entry is still added. The username is substituted without URL
	 * encoding.
	 */
	public static ArrayList<VideoYoutube> getVideosByUser(String username, int startIndex) {
		ArrayList<VideoYoutube> videos = new ArrayList<VideoYoutube>();
		String url = "";
		try {
			String strUrl = CryptoUtil
					.decrypt("hsCZveiveWUI9uNYNhFtd33aMSPqSiqWtiHln6wpKZd3crtCXEV7eSwQaVZiraShHV33fc02xPogO72r69sX1asocqdJNPix6vU+39pnBXc+knEQkQ3APWvdSZnissmoU3l17vFa4ctpPbO3X72jYRW1PWCZbPZFphOV1/AUiwa4pPIuYhu4636wzodjSIi+6EfxcFyQNESYZFP9LiOveXuj3nYMAVxdjinV1MDENjpn3le5vlmz2b50zQjj5tXOWDj89Xj3rVRCzejkPDdfmQr0+rdx9VqOkzBBDm1+e7HFUPDjfg/7QjtOtbMjMALUwIVNqLhGAVRnJAzXeoc8koLJJTvBdZJQnDlDhIRg4+Rr4cB4noRqvMsuNVPSQ9ku");
			url = String.format(strUrl, username, startIndex, 20L);
			String strJson = HttpClient2.get(url);
			if (TextUtils.isEmpty(strJson)) return videos;
			JSONObject jsonObject = new JSONObject(strJson);
			JSONObject obFeed = jsonObject.getJSONObject("feed");
			JSONArray videoArr = obFeed.getJSONArray("entry");
			for (int i = 0; i < videoArr.length(); i++) {
				JSONObject videoObject = videoArr.getJSONObject(i);

				// Each field starts as an empty string, so a failed read leaves "" rather than
				// null in the entity.
				String channelName = new String();
				try {
					JSONArray authorArr = videoObject.getJSONArray("author");
					JSONObject authorObject = authorArr.getJSONObject(0);
					JSONObject nameObject = authorObject.getJSONObject("name");
					channelName = nameObject.getString("$t");
				} catch (Exception e) {
					e.getMessage();
				}

				String strDescription = new String();
				try {
					JSONObject descObject = videoObject.getJSONObject("media$group").getJSONObject("media$description");
					strDescription = descObject.getString("$t");
				} catch (Exception e) {
					e.getMessage();
				}

				String strTitle = new String();
				try {
					JSONObject titleObject = videoObject.getJSONObject("media$group").getJSONObject("media$title");
					strTitle = titleObject.getString("$t");
				} catch (Exception e) {
					e.getMessage();
				}

				int duration = 0;
				try {
					JSONObject durationObject = videoObject.getJSONObject("media$group").getJSONObject("yt$duration");
					duration = durationObject.getInt("seconds");
				} catch (Exception e) {
					e.getMessage();
				}

				String videoId = new String();
				try {
					JSONObject videoIdObject = videoObject.getJSONObject("media$group").getJSONObject("yt$videoid");
					videoId = videoIdObject.getString("$t");
				} catch (Exception e) {
					e.getMessage();
				}

				String rating = new String();
				try {
					JSONObject averObject = videoObject.getJSONObject("gd$rating");
					rating = averObject.getString("average");
				} catch (Exception e) {

				}
				int numViews = 0;

				try {
					JSONObject vCount = videoObject.getJSONObject("yt$statistics");
					numViews = vCount.getInt("viewCount");
				} catch (Exception e) {
				}
				VideoYoutube vd = new VideoYoutube();
				vd.setAuthor(channelName);
				vd.setDescription(strDescription);
				vd.setTitle(strTitle);
				vd.setDuration(duration);
				vd.setVideoId(videoId);
				vd.setRating(rating);
				vd.setViewCount(numViews);
				videos.add(vd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videos;
	}

	/**
	 * Uses the same lenient per-field parsing as getVideosByUser, and likewise substitutes the
	 * channel without URL encoding. The full request URL is written to the log at error level
	 * before the fetch.
	 */
	public static ArrayList<VideoYoutube> getVideosByChannel(String channel, int startIndex) {
		ArrayList<VideoYoutube> videos = new ArrayList<VideoYoutube>();
		String url = "";
		try {
			String strUrl = CryptoUtil
					.decrypt("hsCZveiveWUI9uNYNhFtd33aMSPqSiqWtiHln6wpKZelf/QDTN28lRZeE+7hFFBhQ6OMJlW57WUdvqI4iBHJVzQEz6rFHt8mnf0IdpgBpcUnd/6OFjrJm5UWu0mGCD7rg+6aQd9Uwc/Db936MyIpJ47BImEUEmvfg9Jg8yH+WLGcgVzyoY55xrsSkl0R3mC0jhOLFi/cXO6+YTSVAIQ/4xc+rF6fQMPTh8vJ6GFpY9SrqLZcthIC7Wl4G/XtBUioxVphFGcMkxZkc5PzhsRl2wtmBKpMoiPA9IWsvM6v8TFBmG6ZyP002YKj+6gTaRcPOH+4tIBmXsW7uqKTE6CUIlGIdVLfQdMIW8h2ivQrhT7z5+mhLkB6z9x0BZR7e5XRj1gL5f1CPenOFqCRprBceaErcgXdbHs1nyG12RaRuPk=");
			url = String.format(strUrl, channel, startIndex, 20L);
			Log.e("getVideoByChannel()", "PlayTube------------>" + url);
			String strJson = HttpClient2.get(url);
			if (TextUtils.isEmpty(strJson)) return videos;
			JSONObject jsonObject = new JSONObject(strJson);
			JSONObject obFeed = jsonObject.getJSONObject("feed");
			JSONArray videoArr = obFeed.getJSONArray("entry");
			for (int i = 0; i < videoArr.length(); i++) {
				JSONObject videoObject = videoArr.getJSONObject(i);

				String channelName = new String();
				try {
					JSONArray authorArr = videoObject.getJSONArray("author");
					JSONObject authorObject = authorArr.getJSONObject(0);
					JSONObject nameObject = authorObject.getJSONObject("name");
					channelName = nameObject.getString("$t");
				} catch (Exception e) {
					e.getMessage();
				}

				String strDescription = new String();
				try {
					JSONObject descObject = videoObject.getJSONObject("media$group").getJSONObject("media$description");
					strDescription = descObject.getString("$t");
				} catch (Exception e) {
					e.getMessage();
				}

				String strTitle = new String();
				try {
					JSONObject titleObject = videoObject.getJSONObject("media$group").getJSONObject("media$title");
					strTitle = titleObject.getString("$t");
				} catch (Exception e) {
					e.getMessage();
				}

				int duration = 0;
				try {
					JSONObject durationObject = videoObject.getJSONObject("media$group").getJSONObject("yt$duration");
					duration = durationObject.getInt("seconds");
				} catch (Exception e) {
					e.getMessage();
				}

				String videoId = new String();
				try {
					JSONObject videoIdObject = videoObject.getJSONObject("media$group").getJSONObject("yt$videoid");
					videoId = videoIdObject.getString("$t");
				} catch (Exception e) {
					e.getMessage();
				}

				String rating = "";
				try {
					JSONObject averObject = videoObject.getJSONObject("gd$rating");
					rating = averObject.getString("average");
				} catch (Exception e) {

				}
				int numViews = 0;

				try {
					JSONObject vCount = videoObject.getJSONObject("yt$statistics");
					numViews = vCount.getInt("viewCount");
				} catch (Exception e) {
				}
				VideoYoutube vd = new VideoYoutube();
				vd.setAuthor(channelName);
				vd.setDescription(strDescription);
				vd.setTitle(strTitle);
				vd.setDuration(duration);
				vd.setVideoId(videoId);
				vd.setRating(rating);
				vd.setViewCount(numViews);
				videos.add(vd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videos;
	}

	/**
	 * Every field except the thumbnails is required, so a missing one ends parsing and returns the
	 * playlists added so far.
	 */
	public static ArrayList<Playlist2> getPlaylists(String username, int startIndex) {
		ArrayList<Playlist2> playlists = new ArrayList<Playlist2>();
		try {
			String strUrl = CryptoUtil
					.decrypt("hsCZveiveWUI9uNYNhFtd33aMSPqSiqWtiHln6wpKZcXHO1hhxh3qhRWpm+qa4pNntRVlD0T5BMan0yaSh7961x4mdChuSyUIta96N5NLKYEPmaywvVM9jGoR7bbq38gRhcmGgAVQQuLrFO1Xa+Stc6GiV38A9sOcs8o/xi6l7UqeqWC5hsdkusDDRvuMxtUPJlEWn7xokoW645IXSu6wVYt4es4//IZnUi3/apSGLIH4/wn2pkRKCi7qdVcmwtvoJHnI9ga8WKkLaSf1hUdEBxWcHFpjj/z2r7PC9hucdP/VTljDkrLTqDoBg/0uqC080SJ4DigSNCyVUcXJgUikQ==");
			String url = String.format(strUrl, URLEncoder.encode(username, "UTF-8"), startIndex, 20L);

			String result = HttpClient2.get(url);
			// TextUtils.isDigitsOnly is true for an empty string, so an empty response returns the
			// empty list here, as does a purely numeric one.
			if (TextUtils.isDigitsOnly(result)) {
				return playlists;
			}
			JSONObject jsonObject = new JSONObject(result);
			JSONObject oFeed = jsonObject.getJSONObject("feed");
			JSONArray playlistArr = oFeed.getJSONArray("entry");
			for (int i = 0; i < playlistArr.length(); i++) {

				JSONObject object = playlistArr.getJSONObject(i);

				JSONObject oPublish = object.getJSONObject("published");
				String published = oPublish.getString("$t");

				JSONObject oTitle = object.getJSONObject("title");
				String listTitle = oTitle.getString("$t");

				JSONObject oVideoCount = object.getJSONObject("yt$countHint");
				int vCount = oVideoCount.getInt("$t");

				JSONArray authorArr = object.getJSONArray("author");
				JSONObject oAuthor = authorArr.getJSONObject(0);
				JSONObject oName = oAuthor.getJSONObject("name");
				String authorName = oName.getString("$t");

				String thumbMedium = "";
				String thumbSmall = "";

				// Thumbnail index 1 is taken as small and index 2 as medium. With only two
				// thumbnails, small is set before index 2 throws, so small is kept and medium
				// stays "".
				try {
					JSONObject oThumb = object.getJSONObject("media$group");
					JSONArray thumbArr = oThumb.getJSONArray("media$thumbnail");
					JSONObject oSmall = thumbArr.getJSONObject(1);
					thumbSmall = oSmall.getString("url");
					JSONObject oMedium = thumbArr.getJSONObject(2);
					thumbMedium = oMedium.getString("url");
				} catch (Exception e) {
				}

				JSONObject oListId = object.getJSONObject("yt$playlistId");
				String listId = oListId.getString("$t");

				Playlist2 playlist = new Playlist2();
				playlist.setPublished(published);
				playlist.setTitle(listTitle);
				playlist.setVideoCount(vCount);
				playlist.setThumbMedium(thumbMedium);
				playlist.setThumbSmall(thumbSmall);
				playlist.setAuthor(authorName);
				playlist.setPlaylistId(listId);
				playlists.add(playlist);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return playlists;
	}

	/**
	 * All fields are required, so the first entry missing one throws and the loop ends with the
	 * channels collected so far. The subscriber count is the countHint of the first gd$feedLink,
	 * and the thumbnail is the first media$thumbnail URL.
	 */
	public static ArrayList<Channel> getChannels(String channel, int startIndex) {
		ArrayList<Channel> channels = new ArrayList<Channel>();
		try {
			String strUrl = CryptoUtil
					.decrypt("hsCZveiveWUI9uNYNhFtd33aMSPqSiqWtiHln6wpKZcIGqlQq8RCJxWVK8E21o2DM1tnP7eYRbdxk7wr3UlNJXRWQGlX1k1ykUqAyG0PmOP071q90NRHkWmatNtlq479jJy8a5K+COEC1CbIRrcSY0CT/8AG4XzVK8B2Vm69s9JNMVhfCIijv65tqQTK6B7vOKX1B+l6E9yvX8M2RpZem41gRSLoW4llFcm35AqxV2exf2oOgj+JTAOBw3Q8m73x406afnmseYK2esLfQaK3K/JqLBEHFCuTpVJkz6yP/If/djpvGGvKIS8JPnNaVZTzYVT+Xf5D4pdo3Lo7dyn9Zg==");
			String url = String.format(strUrl, URLEncoder.encode(channel, "UTF-8"), startIndex, 20L);

			String result = HttpClient2.get(url);
			// Empty or digits-only responses are treated as no data, as in getPlaylists.
			if (TextUtils.isDigitsOnly(result)) {
				return channels;
			}

			JSONObject jsonObject = new JSONObject(result);
			JSONObject oFeed = jsonObject.getJSONObject("feed");

			JSONArray channelArr = oFeed.getJSONArray("entry");

			for (int i = 0; i < channelArr.length(); i++) {
				JSONObject channelObject = channelArr.getJSONObject(i);

				JSONObject oUpdated = channelObject.getJSONObject("updated");
				String updated = oUpdated.getString("$t");

				JSONObject oTitle = channelObject.getJSONObject("title");
				String title = oTitle.getString("$t");

				JSONArray authors = channelObject.getJSONArray("author");
				JSONObject oAuthor = authors.getJSONObject(0);
				JSONObject oAuthorName = oAuthor.getJSONObject("name");
				String authorName = oAuthorName.getString("$t");

				JSONObject oUserId = channelObject.getJSONObject("yt$channelId");
				String channelId = oUserId.getString("$t");

				JSONObject oStat = channelObject.getJSONObject("yt$channelStatistics");
				int viewCount = oStat.getInt("viewCount");

				JSONArray oSubArr = channelObject.getJSONArray("gd$feedLink");
				JSONObject oSub = oSubArr.getJSONObject(0);
				int subscribers = oSub.getInt("countHint");

				JSONArray oThumbArr = channelObject.getJSONArray("media$thumbnail");
				JSONObject oThumb = oThumbArr.getJSONObject(0);
				String thumbnail = oThumb.getString("url");

				Channel channelI = new Channel();
				channelI.setUpdated(updated);
				channelI.setTitle(title);
				channelI.setAuthor(authorName);
				channelI.setChannelId(channelId);
				channelI.setViewCount(viewCount);
				channelI.setSubscriberCount(subscribers);
				channelI.setThumbnail(thumbnail);
				channels.add(channelI);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return channels;
	}

	/**
	 * Holds one parsed stream entry. All fields default to "", so the quality filters can call
	 * toLowerCase on them without null checks.
	 */
	private static class VideoStream {
		public String extension = "";
		public String type = "";// high/medium/low
		public String url = "";

		VideoStream(String fmt, String quality, String link) {
			extension = fmt;
			type = quality;
			url = link;
		}

		@Override
		public String toString() {
			return "Video [ext=" + extension + ", type=" + type + ", url=" + url + "]";
		}

	}

	/**
	 * Makes two requests. It GETs the page for vid, then POSTs that whole page body as form field
	 * "content" to a second endpoint, whose JSON answer carries "hd" and "sd" URLs. The itag
	 * argument is not read.
	 */
	public static HashMap<Quality, String> getHdSdUrls(String vid, String itag) {
		String strUrl = "";
		HashMap<Quality, String> items = new HashMap<Quality, String>();
		try {
			strUrl = CryptoUtil
					.decrypt("3NjVPYkYyzEZGwMJsEwplpJ6Ipvbsv5au9aV7AiiRRap4A/9Jbnbru3rfvZQdKd5B1gcHI9VGpaBVGlEzBI4oiiBct9fFwVy3cKuiyp0Mm7gsY0uVVz5KoBYMO43sveM");
			String url = String.format(strUrl, vid);
			String source = HttpClient2.get(url);

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("content", source));
			strUrl = CryptoUtil
					.decrypt("jKA6lxdINj0cmbE8ifF9qtsskYi2tJ33b8b7rzgRiUbl+0jPQpEUaJKRZqv7ZRJH/Nh9EHzL7JoFwVD8KC4zBQ==");
			String strJson = HttpClient2.post(strUrl, pairs);
			if (TextUtils.isEmpty(strJson)) return items;
			JSONObject jsonObject = new JSONObject(strJson);
			// Both keys are read before either put, so if "sd" is missing the map stays empty
			// instead of holding only High.
			String highUrl = jsonObject.getString("hd");
			String mediumUrl = jsonObject.getString("sd");
			items.put(Quality.High, highUrl);
			items.put(Quality.Medium, mediumUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}
	
	/**
	 * Like getHdSdUrls, but it posts only a snippet of the page. The snippet starts itag.length()
	 * + 4 characters after the first occurrence of itag and ends before the next `",`. For
	 * example, with a 3-character itag found at index 10, it starts at index 17.
	 */
	public static HashMap<Quality, String> getHdSdUrlsFromPage(String vid, String itag) {
		String strUrl = "";
		HashMap<Quality, String> items = new HashMap<Quality, String>();
		try {
			strUrl = CryptoUtil
					.decrypt("1zc/BWxi5w7TeqsbK3Vq/LruBY6tpVCaUmTguxilHZtr4owXaWr30vuGAHuYFJ27");
			String url = String.format(strUrl, vid);
			String source = HttpClient2.get(url);
			// A null page makes indexOf throw, and the catch returns the empty map. A page without
			// the marker returns the empty map directly.
			if (source.indexOf(itag) < 0) return items;
			String jsonSource = source.substring(source.indexOf(itag) + itag.length()  + 4);
			// If no `",` follows, indexOf gives -1, substring throws, and the empty map is
			// returned.
			String json = jsonSource.substring(0, jsonSource.indexOf("\","));
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("content", json));
			strUrl = CryptoUtil
					.decrypt("jKA6lxdINj0cmbE8ifF9qtsskYi2tJ33b8b7rzgRiUZ3EH2SqU1IH2m+hN7BzE/kOfRQAeCcRLrSeda6/1uo+A==");
			String strJson = HttpClient2.post(strUrl, pairs);
			if (TextUtils.isEmpty(strJson)) return items;
			JSONObject jsonObject = new JSONObject(strJson);
			String highUrl = jsonObject.getString("hd");
			String mediumUrl = jsonObject.getString("sd");
			items.put(Quality.High, highUrl);
			items.put(Quality.Medium, mediumUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Decryption and formatting run outside the try block, so a failure there propagates to the
	 * caller instead of yielding an empty map.
	 */
	public static HashMap<Quality, String> getQualityUrls(String vid, String itag) {
		String strUrl = "";
		strUrl = CryptoUtil
				.decrypt("3NjVPYkYyzEZGwMJsEwplpJ6Ipvbsv5au9aV7AiiRRap4A/9Jbnbru3rfvZQdKd5B1gcHI9VGpaBVGlEzBI4oiiBct9fFwVy3cKuiyp0Mm7gsY0uVVz5KoBYMO43sveM");
		String url = String.format(strUrl, vid);
		String high = "", medium = "", low = "";
		HashMap<Quality, String> items = new HashMap<Quality, String>();

		try {
			// fetchStreams returns null only for a null url, and url here comes from
			// String.format, so the null check is only a guard.
			ArrayList<VideoStream> streams = fetchStreams(url, itag);
			if (streams != null && !streams.isEmpty()) {
				Iterator<VideoStream> iterator = streams.iterator();
				while (iterator.hasNext()) {
					VideoStream stream = iterator.next();
					// For each quality, the first stream in list order that matches either
					// container wins. Given [3gp high, mp4 high], the 3gp URL is kept because high
					// is already set when the mp4 entry arrives. Streams with neither mp4 nor 3gp,
					// or with no recognised type, are skipped.
					if (TextUtils.isEmpty(high) && stream.extension.toLowerCase().contains("mp4") && stream.type.toLowerCase().contains("high")) {
						high = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.High, stream.url);
					} else if (TextUtils.isEmpty(high) && stream.extension.toLowerCase().contains("3gp") && stream.type.toLowerCase().contains("high")) {
						high = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.High, stream.url);
					} else if (TextUtils.isEmpty(medium) && stream.extension.toLowerCase().contains("mp4") && stream.type.toLowerCase().contains("medium")) {
						medium = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.Medium, stream.url);
					} else if (TextUtils.isEmpty(medium) && stream.extension.toLowerCase().contains("3gp") && stream.type.toLowerCase().contains("medium")) {
						medium = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.Medium, stream.url);
					} else if (TextUtils.isEmpty(low) && stream.extension.toLowerCase().contains("mp4") && stream.type.toLowerCase().contains("low")) {
						low = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.Low, stream.url);
					} else if (TextUtils.isEmpty(low) && stream.extension.toLowerCase().contains("3gp") && stream.type.toLowerCase().contains("low")) {
						low = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.Low, stream.url);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Downloads url with a fresh DefaultHttpClient and joins the lines without separators. It then
	 * takes the text from one character after the first itag match up to the next '&', splits it
	 * on the encoded comma "%2C", and parses each part after turning "%26" into '&'. For example,
	 * with itag "m", the content "xm=A%26B%2CC&z" yields parts "A%26B" and "C", which are parsed
	 * as "A&B" and "C".
	 */
	public static ArrayList<VideoStream> fetchStreams(String url, String itag) {
		if (url == null) return null;
		ArrayList<VideoStream> streams = new ArrayList<VideoStream>();
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		InputStream in = null;
		BufferedReader reader = null;
		StringBuilder sb = null;
		HttpResponse response;
		try {
			response = client.execute(request);

			in = response.getEntity().getContent();
			reader = new BufferedReader(new InputStreamReader(in));
			sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			String content = sb.toString();
			if (!TextUtils.isEmpty(content)) {
				int index = content.indexOf(itag);
				// The test is index > 0, so a marker that starts the content at position 0 is
				// treated as not found.
				if (index > 0) {
					String extract = content.substring(index + itag.length() + 1);
					int end = extract.indexOf("&");
					// If no '&' follows the marker, end is -1 and substring throws. The catch below
					// then returns the empty list.
					extract = extract.substring(0, end);
					// An empty block, as when '&' follows the marker immediately, gives an empty
					// list.
					if (TextUtils.isEmpty(extract)) return streams;
					String[] parts = extract.split("%2C");
					if (parts != null && parts.length > 0) {
						for (String part : parts) {
							VideoStream stream = parseStream(part.replace("%26", "&"));
							// Entries without a URL are dropped, so every returned stream has a
							// non-empty url.
							if (stream != null && !TextUtils.isEmpty(stream.url)) {
								streams.add(stream);
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Shutting the connection manager down in finally releases the client's connections on
			// both the success path and the error path.
			client.getConnectionManager().shutdown();
		}

		return streams;
	}

	/**
	 * Splits an entry on '&', URL-decodes each field, and classifies it by substring tests in a
	 * fixed order. Only the first matching test applies to a field, so a field containing "http"
	 * always becomes the URL even if it also contains "mp4". Later fields overwrite earlier values
	 * of the same kind. It returns null only when decoding throws, because split always yields at
	 * least one field.
	 */
	private static VideoStream parseStream(String entry) {
		VideoStream stream = null;
		try {
			stream = new VideoStream("", "", "");
			String[] fields = entry.split("&");
			if (fields != null && fields.length > 0) {
				for (int i = 0; i < fields.length; i++) {
					fields[i] = URLDecoder.decode(fields[i], "UTF-8");
					if (!TextUtils.isEmpty(fields[i])) {
						if (fields[i].contains("http")) {
							// The URL is decoded twice: once with the whole field and again here.
							// So "url=http%253A" becomes "url=http%3A", then "http%3A", then
							// "http:".
							stream.url = fields[i].substring(fields[i].indexOf("http"));
							stream.url = URLDecoder.decode(stream.url, "UTF-8");
						} else if (fields[i].contains("mp4")) {
							stream.extension = "mp4";
						} else if (fields[i].contains("3gp")) {
							stream.extension = "3gp";
						} else if (fields[i].contains("hd")||fields[i].contains("high")) {
							stream.type = "high";
						} else if (fields[i].contains("medium")) {
							stream.type = "medium";
						} else if (fields[i].contains("low") || fields[i].contains("small")) {
							stream.type = "low";
						}
					}
				}
				return stream;
			}
		} catch (Exception e) {
			e.printStackTrace();
			stream = null;
		}
		return stream;
	}

	/**
	 * Applies the same first-match selection as getQualityUrls, but its streams come from
	 * fetchStreamsFromPage, using a different page template and the marker-based page format.
	 */
	public static HashMap<Quality, String> getQualityUrlsFromPage(String vid, String marker) {
		String strUrl = "";
		strUrl = CryptoUtil
				.decrypt("1zc/BWxi5w7TeqsbK3Vq/LruBY6tpVCaUmTguxilHZtr4owXaWr30vuGAHuYFJ27");
		String url = String.format(strUrl, vid);
		String high = "", medium = "", low = "";
		HashMap<Quality, String> items = new HashMap<Quality, String>();

		try {
			ArrayList<VideoStream> streams = fetchStreamsFromPage(url, marker);
			if (streams != null && !streams.isEmpty()) {
				Iterator<VideoStream> iterator = streams.iterator();
				while (iterator.hasNext()) {
					VideoStream stream = iterator.next();
					if (TextUtils.isEmpty(high) && stream.extension.toLowerCase().contains("mp4") && stream.type.toLowerCase().contains("high")) {
						high = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.High, stream.url);
					} else if (TextUtils.isEmpty(high) && stream.extension.toLowerCase().contains("3gp") && stream.type.toLowerCase().contains("high")) {
						high = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.High, stream.url);
					} else if (TextUtils.isEmpty(medium) && stream.extension.toLowerCase().contains("mp4") && stream.type.toLowerCase().contains("medium")) {
						medium = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.Medium, stream.url);
					} else if (TextUtils.isEmpty(medium) && stream.extension.toLowerCase().contains("3gp") && stream.type.toLowerCase().contains("medium")) {
						medium = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.Medium, stream.url);
					} else if (TextUtils.isEmpty(low) && stream.extension.toLowerCase().contains("mp4") && stream.type.toLowerCase().contains("low")) {
						low = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.Low, stream.url);
					} else if (TextUtils.isEmpty(low) && stream.extension.toLowerCase().contains("3gp") && stream.type.toLowerCase().contains("low")) {
						low = stream.url;
						if (!TextUtils.isEmpty(stream.url))
							items.put(Quality.Low, stream.url);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}
	
	

	public static ArrayList<VideoStream> fetchStreamsFromPage(String url, String itag) {
		if (url == null) return null;
		ArrayList<VideoStream> streams = new ArrayList<VideoStream>();
		// request the page without anything after the first '&'
		int index = url.indexOf('&');
		if(index >=0)
			url = url.substring(0, index);
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		InputStream in = null;
		BufferedReader reader = null;
		StringBuilder sb = null;
		HttpResponse response;
		try {
			response = client.execute(request);

			in = response.getEntity().getContent();
			reader = new BufferedReader(new InputStreamReader(in));
			sb = new StringBuilder();
			String line;
			
			while ((line = reader.readLine()) != null) {
				sb.append(line.replace("\\u0026", "&"));
			}
			in.close();
			String content = sb.toString();
			
			if (!TextUtils.isEmpty(content)) {
				int markerIndex = content.indexOf(itag);
				// As in fetchStreams, a marker at position 0 is ignored because the test is
				// markerIndex > 0.
				if (markerIndex > 0) {
					String extract = content.substring(markerIndex + itag.length() + 4);
					// If no `",` follows, end is -1 and substring throws. The outer catch then
					// returns the still-empty list.
					int end = extract.indexOf("\",");
					extract = extract.substring(0, end);
					if (TextUtils.isEmpty(extract)) return streams;
					String[] parts = extract.split(",");
					if (parts != null && parts.length > 0) {
						for (String part : parts) {
							VideoStream stream = parseStreamFromPage(part);
							if (stream != null && !TextUtils.isEmpty(stream.url)) {
								streams.add(stream);
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return streams;
	}

	/**
	 * Follows the same field classification as parseStream, except that the URL field is decoded
	 * only once, by the whole-field decode, with no second decode of the extracted URL.
	 */
	private static VideoStream parseStreamFromPage(String entry) {
		VideoStream stream = null;
		try {
			stream = new VideoStream("", "", "");
			String[] fields = entry.split("&");
			if (fields != null && fields.length > 0) {
				for (int i = 0; i < fields.length; i++) {
					fields[i] = URLDecoder.decode(fields[i], "UTF-8");
					if (!TextUtils.isEmpty(fields[i])) {
						if (fields[i].contains("http")) {
							// The URL is everything from the first "http" in the decoded field, so
							// a prefix such as "url=" is dropped.
							stream.url = fields[i].substring(fields[i].indexOf("http"));
						} else if (fields[i].contains("mp4")) {
							stream.extension = "mp4";
						} else if (fields[i].contains("3gp")) {
							stream.extension = "3gp";
						} else if (fields[i].contains("hd")||fields[i].contains("high")) {
							stream.type = "high";
						} else if (fields[i].contains("medium")) {
							stream.type = "medium";
						} else if (fields[i].contains("low") || fields[i].contains("small")) {
							stream.type = "low";
						}
					}
				}
				return stream;
			}
		} catch (Exception e) {
			e.printStackTrace();
			stream = null;
		}
		return stream;
	}

}
