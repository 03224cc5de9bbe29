/*
 * Each test points one or more hidden YoutubeApi addresses at a fresh TestServer, serves a
 * hand-built body and calls one YoutubeApi method. It then checks both the parsed result and the
 * exact request the server logged. video, playlist and the channel strings leave chosen fields
 * out, pinning down which missing fields end a page, which default to empty or zero, and which are
 * optional. streamMap renders one stream table in the two encodings the info and page forms read.
 */
package com.valberia.bak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valberia.bak.entity.Channel;
import com.valberia.bak.entity.Playlist2;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.YoutubeApi;
import com.valberia.bak.util.YoutubeApi.Quality;
import com.valberia.bak.util.YoutubeApi.SearchOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Every YoutubeApi call behind the package check, fed by the test's own server. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeApiTest {

	// Hidden addresses as written in YoutubeApi.
	static final String SUGGEST = "07dDI3di+GHfcChhLKmRblYe0rUhgzKwy3yLg9DCu8oBQ8fuKac3ffRw3uUwTi79uXV7QYBVya5HSdL9lLlDr6SLTK8rAs747sdzoiqjojJB8hRIGDG6J3um4xTdTKgk2vxsFZtvk90Tv1dxENFUzQ==";
	/**
	 * These must equal the strings YoutubeApi passes to decrypt exactly, since ShadowCryptoUtil
	 * looks them up as map keys.
	 */
	static final String SEARCH = "hsCZveiveWUI9uNYNhFtd33aMSPqSiqWtiHln6wpKZcZ8/7uVMwbiI/FHN4gFDszNy8VCyqIo3cDcKmQNGg7hTzdtkm3IQNb99rgyU4Tbpta+uhOPDM1Ns9zN3pJf9WAn3lGb8nypLzwyC7AKZzkQXRkI2y1ckzU3iACvHqmV4u5zGYLPxhUpLgJI4sMjLjS2j8eY7Pv7ZDM5pamIvCyfhwDpynYfMirijNL6asdQO/JQdo5y2jNIZmW+yST4viRndG69CHvK0vSgcusForHSIqZv3NBeu29MIYmOShC9v3/mjj/AbjgFEkI5onHARx31Oj45t7dE/MTbwmk+/8/8R80QmKbPK7ZKlcv0ur+paBk3bMMfkhvKEPFTIaYIhxO";
	static final String USER = "hsCZveiveWUI9uNYNhFtd33aMSPqSiqWtiHln6wpKZd3crtCXEV7eSwQaVZiraShHV33fc02xPogO72r69sX1asocqdJNPix6vU+39pnBXc+knEQkQ3APWvdSZnissmoU3l17vFa4ctpPbO3X72jYRW1PWCZbPZFphOV1/AUiwa4pPIuYhu4636wzodjSIi+6EfxcFyQNESYZFP9LiOveXuj3nYMAVxdjinV1MDENjpn3le5vlmz2b50zQjj5tXOWDj89Xj3rVRCzejkPDdfmQr0+rdx9VqOkzBBDm1+e7HFUPDjfg/7QjtOtbMjMALUwIVNqLhGAVRnJAzXeoc8koLJJTvBdZJQnDlDhIRg4+Rr4cB4noRqvMsuNVPSQ9ku";
	static final String CHANNEL = "hsCZveiveWUI9uNYNhFtd33aMSPqSiqWtiHln6wpKZelf/QDTN28lRZeE+7hFFBhQ6OMJlW57WUdvqI4iBHJVzQEz6rFHt8mnf0IdpgBpcUnd/6OFjrJm5UWu0mGCD7rg+6aQd9Uwc/Db936MyIpJ47BImEUEmvfg9Jg8yH+WLGcgVzyoY55xrsSkl0R3mC0jhOLFi/cXO6+YTSVAIQ/4xc+rF6fQMPTh8vJ6GFpY9SrqLZcthIC7Wl4G/XtBUioxVphFGcMkxZkc5PzhsRl2wtmBKpMoiPA9IWsvM6v8TFBmG6ZyP002YKj+6gTaRcPOH+4tIBmXsW7uqKTE6CUIlGIdVLfQdMIW8h2ivQrhT7z5+mhLkB6z9x0BZR7e5XRj1gL5f1CPenOFqCRprBceaErcgXdbHs1nyG12RaRuPk=";
	static final String PLAYLISTS = "hsCZveiveWUI9uNYNhFtd33aMSPqSiqWtiHln6wpKZcXHO1hhxh3qhRWpm+qa4pNntRVlD0T5BMan0yaSh7961x4mdChuSyUIta96N5NLKYEPmaywvVM9jGoR7bbq38gRhcmGgAVQQuLrFO1Xa+Stc6GiV38A9sOcs8o/xi6l7UqeqWC5hsdkusDDRvuMxtUPJlEWn7xokoW645IXSu6wVYt4es4//IZnUi3/apSGLIH4/wn2pkRKCi7qdVcmwtvoJHnI9ga8WKkLaSf1hUdEBxWcHFpjj/z2r7PC9hucdP/VTljDkrLTqDoBg/0uqC080SJ4DigSNCyVUcXJgUikQ==";
	static final String CHANNELS = "hsCZveiveWUI9uNYNhFtd33aMSPqSiqWtiHln6wpKZcIGqlQq8RCJxWVK8E21o2DM1tnP7eYRbdxk7wr3UlNJXRWQGlX1k1ykUqAyG0PmOP071q90NRHkWmatNtlq479jJy8a5K+COEC1CbIRrcSY0CT/8AG4XzVK8B2Vm69s9JNMVhfCIijv65tqQTK6B7vOKX1B+l6E9yvX8M2RpZem41gRSLoW4llFcm35AqxV2exf2oOgj+JTAOBw3Q8m73x406afnmseYK2esLfQaK3K/JqLBEHFCuTpVJkz6yP/If/djpvGGvKIS8JPnNaVZTzYVT+Xf5D4pdo3Lo7dyn9Zg==";
	/** Stream info (getQualityUrls, getHdSdUrls) and watch page (the ...FromPage forms). */
	static final String INFO = "3NjVPYkYyzEZGwMJsEwplpJ6Ipvbsv5au9aV7AiiRRap4A/9Jbnbru3rfvZQdKd5B1gcHI9VGpaBVGlEzBI4oiiBct9fFwVy3cKuiyp0Mm7gsY0uVVz5KoBYMO43sveM";
	static final String PAGE = "1zc/BWxi5w7TeqsbK3Vq/LruBY6tpVCaUmTguxilHZtr4owXaWr30vuGAHuYFJ27";
	static final String HDSD = "jKA6lxdINj0cmbE8ifF9qtsskYi2tJ33b8b7rzgRiUbl+0jPQpEUaJKRZqv7ZRJH/Nh9EHzL7JoFwVD8KC4zBQ==";
	static final String HDSD_PAGE = "jKA6lxdINj0cmbE8ifF9qtsskYi2tJ33b8b7rzgRiUZ3EH2SqU1IH2m+hN7BzE/kOfRQAeCcRLrSeda6/1uo+A==";

	private final TestServer server;

	public YoutubeApiTest() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private static String t(String value) {
		return "{\"$t\":\"" + value + "\"}";
	}

	/** A feed entry; fields whose value is null are left out. */
	private static String video(String id, String title, String rating, Integer views) {
		// The description is always present and built from the title, so a null title gives "about
		// null". The duration is the string "61", which the parser reads as 61.
		StringBuilder group = new StringBuilder("\"media$description\":" + t("about " + title)
				+ ",\"yt$duration\":{\"seconds\":\"61\"}");
		if (title != null) group.append(",\"media$title\":" + t(title));
		if (id != null) group.append(",\"yt$videoid\":" + t(id));
		// Rating and statistics sit beside author, outside media$group; a null rating or view
		// count leaves them out entirely.
		return "{\"author\":[{\"name\":" + t("maker") + "}],\"media$group\":{" + group + "}"
				+ (rating == null ? "" : ",\"gd$rating\":{\"average\":\"" + rating + "\"}")
				+ (views == null ? "" : ",\"yt$statistics\":{\"viewCount\":\"" + views + "\"}") + "}";
	}

	private static String feed(String... entries) {
		return "{\"feed\":{\"entry\":[" + String.join(",", entries) + "]}}";
	}

	@Test
	public void suggestionsAreReadAsPlainText() {
		ShadowCryptoUtil.point(SUGGEST, server.url("/suggest?q=%s"));
		// The first suggestion holds an entity and markup that come back as plain "rock & blues".
		// The second has an extra trailing element that is ignored. The query "r b" goes out as
		// r+b.
		server.serve("/suggest", "[\"r b\",[[\"rock &amp; <b>blues</b>\",0],[\"rock band\",0,[1]]]]");
		assertEquals(Arrays.asList("rock & blues", "rock band"), YoutubeApi.getSearchSuggestions("r b"));
		assertEquals("/suggest?q=r+b", server.requests.get(0));
		// A failed request gives an empty list.
		server.serve("/suggest", "not json");
		// Only the body under the same path changes, and the unparsable body gives an empty list
		// rather than an exception.
		assertTrue(YoutubeApi.getSearchSuggestions("x").isEmpty());
	}

	@Test
	public void videoSearchAppendsTheOrderAndAMissingRequiredFieldEndsThePage() {
		ShadowCryptoUtil.point(SEARCH, server.url("/search?q=%s&start=%d&max=%d"));
		// The third entry lacks yt$videoid, so reading stops there: only v1 and v2 come back, and
		// v4 is never read.
		server.serve("/search", feed(video("v1", "One", "4.5", 1200), video("v2", "Two", null, null),
				video(null, "No id", "1", 1), video("v4", "Four", "1", 1)));
		// suffixes[i] is what orders[i] adds to the request; Relevance adds nothing.
		String[] suffixes = { "", "&orderby=published", "&orderby=viewCount" };
		SearchOrder[] orders = { SearchOrder.Relevance, SearchOrder.Published, SearchOrder.ViewCount };
		for (int i = 0; i < orders.length; i++) {
			// Start 21 goes into the request unchanged, max is always 20, and "a&b" is
			// form-encoded to a%26b.
			List<VideoYoutube> videos = YoutubeApi.searchVideos(orders[i], "a&b", 21);
			assertEquals("/search?q=a%26b&start=21&max=20" + suffixes[i], server.requests.get(i));
			assertEquals(2, videos.size());
			VideoYoutube first = videos.get(0);
			assertEquals("v1", first.getVideoId());
			assertEquals("One", first.getTitle());
			assertEquals("maker", first.getPublisher());
			assertEquals(61, first.getDuration());
			assertEquals(1200, first.getViewCount());
			// v2 has no statistics, so its view count defaults to 0.
			assertEquals(0, videos.get(1).getViewCount());
		}
	}

	@Test
	public void userAndChannelVideosDefaultMissingFields() {
		ShadowCryptoUtil.point(USER, server.url("/user/%s?start=%d&max=%d"));
		ShadowCryptoUtil.point(CHANNEL, server.url("/channel/%s?start=%d&max=%d"));
		// The middle entry "{}" has no fields and still yields a video of empty strings and zeros.
		// Search instead stops at a missing id. The third entry keeps only its author.
		String body = feed(video("v1", "One", "3", 7), "{}", video(null, null, null, null));
		server.serve("/user/u1", body).serve("/channel/c1", body);
		List<List<VideoYoutube>> pages = Arrays.<List<VideoYoutube>>asList(
				YoutubeApi.getVideosByUser("u1", 1), YoutubeApi.getVideosByChannel("c1", 41));
		// The whole log is exactly these two lines, so each call made one request.
		assertEquals(Arrays.asList("/user/u1?start=1&max=20", "/channel/c1?start=41&max=20"), server.requests);
		for (List<VideoYoutube> videos : pages) {
			assertEquals(3, videos.size());
			assertEquals("v1", videos.get(0).getVideoId());
			VideoYoutube empty = videos.get(1);
			assertEquals("", empty.getVideoId());
			assertEquals("", empty.getTitle());
			assertEquals("", empty.getPublisher());
			assertEquals(0, empty.getDuration());
			assertEquals(0, empty.getViewCount());
			assertEquals("", videos.get(2).getVideoId());
			assertEquals("maker", videos.get(2).getPublisher());
		}
	}

	/**
	 * A null id leaves out yt$playlistId, and null thumbs leave out the whole media$group.
	 */
	private static String playlist(String id, String thumbs) {
		return "{\"published\":" + t("2014-01-02") + ",\"title\":" + t("List " + id)
				+ ",\"yt$countHint\":{\"$t\":12},\"author\":[{\"name\":" + t("dj") + "}]"
				+ (thumbs == null ? "" : ",\"media$group\":{\"media$thumbnail\":[" + thumbs + "]}")
				+ (id == null ? "" : ",\"yt$playlistId\":" + t(id)) + "}";
	}

	@Test
	public void playlistsNeedABodyTheirRequiredFieldsButNoThumbnails() {
		ShadowCryptoUtil.point(PLAYLISTS, server.url("/playlists?q=%s&start=%d&max=%d"));
		// A body of "403" and an empty body both give an empty list without an exception. They
		// take log entries 0 and 1, so the real search is entry 2.
		for (String failure : new String[] { "403", "" }) {
			server.serve("/playlists", failure);
			assertTrue(YoutubeApi.getPlaylists("top", 1).isEmpty());
		}
		// The third playlist lacks its id, which ends the list after p1 and p2; p4 is never read.
		server.serve("/playlists", feed(playlist("p1", "{\"url\":\"t0\"},{\"url\":\"t1\"},{\"url\":\"t2\"}"),
				playlist("p2", null), playlist(null, null), playlist("p4", null)));
		List<Playlist2> lists = YoutubeApi.getPlaylists("top 40", 21);
		assertEquals("/playlists?q=top+40&start=21&max=20", server.requests.get(2));
		assertEquals(2, lists.size());
		Playlist2 first = lists.get(0);
		assertEquals("p1", first.getId());
		assertEquals("List p1", first.getTitle());
		assertEquals("dj", first.getAuthor());
		assertEquals(12, first.getVideoCount());
		// Of three thumbnails t0, t1 and t2, the medium one comes out as t2; p2, with none, gets
		// "".
		assertEquals("t2", first.getThumbMedium());
		assertEquals("", lists.get(1).getThumbMedium());
	}

	@Test
	public void channelsAreReadUntilOneLacksARequiredField() {
		ShadowCryptoUtil.point(CHANNELS, server.url("/channels?q=%s&start=%d&max=%d"));
		String channel = "{\"updated\":" + t("2015-05-05") + ",\"title\":" + t("Chan") + ",\"author\":[{\"name\":"
				+ t("owner") + "}],\"yt$channelId\":" + t("UC1") + ",\"yt$channelStatistics\":{\"viewCount\":900},"
				+ "\"gd$feedLink\":[{\"countHint\":33}]";
		// The second channel lacks media$thumbnail, so only the first is read, and the complete
		// third is never reached.
		server.serve("/channels", feed(channel + ",\"media$thumbnail\":[{\"url\":\"th\"}]}", channel + "}",
				channel + ",\"media$thumbnail\":[{\"url\":\"th\"}]}"));
		List<Channel> channels = YoutubeApi.getChannels("news", 1);
		assertEquals("/channels?q=news&start=1&max=20", server.requests.get(0));
		assertEquals(1, channels.size());
		Channel c = channels.get(0);
		assertEquals("UC1", c.getChannelId());
		assertEquals("Chan", c.getTitle());
		assertEquals(900, c.getViewCount());
		// The feed link's countHint of 33 becomes the subscriber count.
		assertEquals(33, c.getSubscriberCount());
		assertEquals("th", c.getThumbnail());
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	// {file, type, quality}: the first stream of each tier wins whatever its format; the
	// entry without a url is dropped.
	private static final String[][] STREAMS = { { null, "video/mp4", "hd720" }, { "h.3gp", "video/3gpp", "hd720" },
			{ "h.mp4", "video/mp4", "hd720" }, { "m.mp4", "video/mp4", "medium" }, { "m.3gp", "video/3gpp", "medium" },
			{ "s.3gp", "video/3gpp", "small" }, { "s.mp4", "video/mp4", "small" } };

	/** The stream list: in the info form (encoded as one query value) or the page form. */
	private static String streamMap(boolean page) throws Exception {
		StringBuilder map = new StringBuilder();
		String and = page ? "\\u0026" : "&";
		for (String[] s : STREAMS) {
			// Entries are joined with commas; an entry with a null file gets no url= part, and
			// that is the one the parser drops.
			map.append(map.length() == 0 ? "" : ",").append(s[0] == null ? "" : "url=" + enc("http://media/" + s[0]) + and)
					.append("type=" + enc(s[1]) + and + "quality=" + s[2]);
		}
		return page ? map.toString() : enc(map.toString());
	}

	@Test
	public void qualityUrlsTakeTheFirstStreamOfEachTierFromInfoAndPage() throws Exception {
		ShadowCryptoUtil.point(INFO, server.url("/info?video_id=%s"));
		ShadowCryptoUtil.point(PAGE, server.url("/watch?v=%s&hl=en"));
		// The stream table sits between other parameters, so its key has to be picked out of the
		// body.
		server.serve("/info", "status=ok&url_encoded_fmt_stream_map=" + streamMap(false) + "&fmt_list=x");
		server.serve("/watch", "<script>var c = {\"args\": {\"url_encoded_fmt_stream_map\": \""
				+ streamMap(true) + "\", \"title\": \"t\"}};</script>");
		// For hd720 the first entry has no url and is dropped, so h.3gp wins over h.mp4 despite
		// its format. m.mp4 comes first for medium and s.3gp for small.
		Map<Quality, String> info = YoutubeApi.getQualityUrls("vid1", "url_encoded_fmt_stream_map");
		Map<Quality, String> page = YoutubeApi.getQualityUrlsFromPage("vid2", "url_encoded_fmt_stream_map");
		assertEquals(Arrays.asList("/info?video_id=vid1", "/watch?v=vid2"), server.requests);
		for (Map<Quality, String> urls : Arrays.asList(info, page)) {
			assertEquals("http://media/h.3gp", urls.get(Quality.High));
			assertEquals("http://media/m.mp4", urls.get(Quality.Medium));
			assertEquals("http://media/s.3gp", urls.get(Quality.Low));
		}
		// A body without the stream list gives no tier at all.
		server.serve("/info", "status=fail&reason=x");
		assertTrue(YoutubeApi.getQualityUrls("v", "url_encoded_fmt_stream_map").isEmpty());
	}

	@Test
	public void hdSdUrlsPostTheFetchedContentAndNeedBothKeys() throws Exception {
		ShadowCryptoUtil.point(INFO, server.url("/info?video_id=%s"));
		ShadowCryptoUtil.point(PAGE, server.url("/watch?v=%s"));
		// getHdSdUrls fetches the info body and posts it whole to HDSD. The page form fetches the
		// watch page and posts only the quoted value after the marker to HDSD_PAGE.
		ShadowCryptoUtil.point(HDSD, server.url("/hdsd"));
		ShadowCryptoUtil.point(HDSD_PAGE, server.url("/hdsd-page"));
		server.serve("/info", "whole info body&x=1");
		server.serve("/watch", "<p>{\"marker\": \"the value\", \"other\": 1}</p>");
		server.serve("/hdsd", "{\"hd\":\"http://media/hd\",\"sd\":\"http://media/sd\"}");
		server.serve("/hdsd-page", "{\"hd\":\"http://media/hd2\"}");
		// The info form posts the whole body, so its second argument plays no part in the request
		// checked below.
		Map<Quality, String> urls = YoutubeApi.getHdSdUrls("vid1", "ignored");
		// hd becomes High and sd becomes Medium; with both keys present the map has exactly these
		// two.
		assertEquals(2, urls.size());
		assertEquals("http://media/hd", urls.get(Quality.High));
		assertEquals("http://media/sd", urls.get(Quality.Medium));
		// The page form posts only the quoted value after the marker; without "sd" nothing is kept.
		assertTrue(YoutubeApi.getHdSdUrlsFromPage("vid2", "marker").isEmpty());
		// Each form logs its fetch and then its post, in that order.
		assertEquals(Arrays.asList("/info?video_id=vid1", "/hdsd", "/watch?v=vid2", "/hdsd-page"), server.requests);
		// Posts are form data under the key content: the info body encoded whole, and "the value"
		// with + for its space.
		assertEquals(Arrays.asList("content=" + enc("whole info body&x=1"), "content=the+value"), server.posts);
	}
}
