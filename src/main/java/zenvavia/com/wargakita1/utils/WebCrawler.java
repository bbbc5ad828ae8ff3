package zenvavia.com.wargakita1.utils;

// Only named as the type of an unused field (NetService.crawler); nothing calls it.
public class WebCrawler {
}
