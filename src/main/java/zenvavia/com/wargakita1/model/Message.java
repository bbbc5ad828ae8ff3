package zenvavia.com.wargakita1.model;

// A conversation entry of Constant.getMessageData; the app's conversations are Snippets.
public class Message {
}
