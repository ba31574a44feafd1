/*
 * Sends tagged log lines to Android logcat and, when enabled, to a file through SLF4J backed by
 * logback. Every line carries a "[group][name]" prefix built once in the constructor. File output
 * stays off until setLogToFile(true), which resets the logback context, deletes the old file and
 * attaches a fresh file appender before the flag flips. Filtered tags are dropped from the file at
 * all levels but from logcat only for debug and verbose; info, warn and error reach logcat even
 * when the console is muted.
 */
package com.zalrirel.android.log;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLogger {
  private final File logFile;
  private final String tagPrefix;
  private final boolean consoleMuted;
  private List<String> tagFilter = new ArrayList<>();
  private boolean logToFile;

  /**
   * Both static settings are read only in the constructor, so changing them affects loggers
   * created afterwards, not existing ones.
   */
  public static boolean useExternalStorage = false;
  public static String logFileName = "app.heater.log";

  /**
   * Taken for AppLog's class, so the logger-name field in each file line shows that class rather
   * than this one.
   */
  private Logger logger;

  AppLogger(Context context, String groupName, String name, boolean consoleMuted)
  {
      if (useExternalStorage) {
          // 对外外部存储卡//storage/emulated/0/
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              // From Android Q on, the app-specific external directory is used, which other apps
              // cannot read; older releases write to the root of shared external storage.
              logFile =  new File(context.getExternalFilesDir(null), logFileName); // 外界无法访问
          } else {
              logFile = new File(Environment.getExternalStorageDirectory(), AppLogger.logFileName);
          }
      } else {
          // 对内存/data/data/<packageName>/files/
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              // Only from Android N on is the file placed under a logs subdirectory; earlier
              // releases put it directly in the files directory.
              logFile = new File(context.getFilesDir(), "logs/" + AppLogger.logFileName);
          } else {
              logFile = new File(context.getFilesDir(), AppLogger.logFileName);
          }
      }
      // A null part becomes empty, so group "heater" with a null name gives "[heater][]".
      tagPrefix = "[" + (groupName == null ? "" : groupName) + "]["+ (name == null ? "" : name) + "]";
      this.consoleMuted = consoleMuted;
      // logToFile is still false here, so this line goes at most to logcat and the unset logger is
      // not touched.
      logDebug("MyLog", "The path of log file is " + logFile.getAbsolutePath());
  }

  public void addTagFilter(String tag) {
      // Tags are matched with equals through the list's contains, so filtering is case-sensitive.
      tagFilter.add(tag);
  }

  private boolean shouldLogToFile(String tag) {
      return logToFile && !tagFilter.contains(tag);
  }

  private boolean shouldLogToConsole(String tag) {
      return !consoleMuted && !tagFilter.contains(tag);
  }

  public void logDebug(String tag, String message) {
    if (shouldLogToFile(tag)) {
        logger.debug("{} - [{}]{}", tagPrefix, tag, message);
    }
    if (!shouldLogToConsole(tag)) {
        return;
    }
    Log.i(tagPrefix, "[" + tag + "]" + message);
  }

    public void logDebug(String tag, String message, Throwable t) {
      if (shouldLogToFile(tag)) {
          logger.debug("{} - [{}]{}", tagPrefix, tag, message, t);
      }
      if (!shouldLogToConsole(tag)) {
          return;
      }
      Log.i(tagPrefix, "[" + tag + "]" + message, t);
  }

  /** 信息日志 */
  public void logInfo(String tag, String message) {
    if (shouldLogToFile(tag)) {
        logger.info("{} - [{}]{}", tagPrefix, tag, message);
    }
    // Unlike logDebug, the logcat line here ignores both consoleMuted and the tag filter.
    Log.i(tagPrefix, "[" + tag + "]" + message);
  }

    public void logWarn(String tag, String msg, Throwable t) {
        if (shouldLogToFile(tag)) {
            logger.warn("{} - [{}]{}", tagPrefix, tag, msg, t);
        }
        Log.w(tagPrefix, "[" + tag + "]" + msg, t);
    }

  public void logWarn(String tag, String msg) {
    if (shouldLogToFile(tag)) {
        logger.warn("{} - [{}]{}", tagPrefix, tag, msg);
    }
    Log.w(tagPrefix, "[" + tag + "]" + msg);
  }

    public void logError(String tag, String message, Throwable t) {
      if (shouldLogToFile(tag)) {
          logger.error("{} - [{}]{}", tagPrefix, tag, message, t);
      }
      Log.e(tagPrefix, "[" + tag + "]" + message, t);
    }

  public void logError(String tag, String message) {
      if (shouldLogToFile(tag)) {
          logger.error("{} - [{}]{}", tagPrefix, tag, message);
      }
      Log.e(tagPrefix, "[" + tag + "]" + message);
  }

    public void logVerbose(String tag, String message) {
        if (shouldLogToFile(tag)) {
            // Verbose lines reach the file at debug level, since the file logger gets no separate
            // verbose call.
            logger.debug("{} - [{}]{}", tagPrefix, tag, message);
        }
        if (!shouldLogToConsole(tag)) {
            return;
        }
        Log.v(tagPrefix, "[" + tag + "]" + message);
    }

  private void resetLoggerContext() {
      // assume SLF4J is bound to logback-classic in the current environment
      LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
      // Resetting stops and detaches the appenders on the context, so the previous file appender
      // lets go of the file before clearLog deletes it.
      context.reset();
  }

  private void setupFileAppender() {
      LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
      PatternLayoutEncoder encoder = new PatternLayoutEncoder();
      encoder.setContext(context);
      // Each file line shows time of day, thread, padded level and the logger name shortened to 36
      // characters, then the message.
      encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
      encoder.start();
      FileAppender<ILoggingEvent> fileAppender= new FileAppender<>();
      fileAppender.setContext(context);
      fileAppender.setFile(logFile.getAbsolutePath());
      fileAppender.setEncoder(encoder);
      fileAppender.start();
      ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
      // Attached to the root, so other loggers in this logback context also write here through
      // inheritance.
      root.addAppender(fileAppender);

      logger = LoggerFactory.getLogger( AppLog.class );
  }

  private void clearLog() {
    logDebug("MyLog", "clearLog()");
    resetLoggerContext();
    if (logFile.exists()) {
        logFile.delete();
    }
    setupFileAppender();
  }

  void setLogToFile(boolean enabled) {
      logDebug("MyLog","logToFile(" + enabled + ")");
      // clearLog() sets up logger before logToFile turns true, so logger is never null when used.
      // Turning logging off and then on again wipes the earlier file.
      if (!logToFile && enabled) { // 当由false至true时，才需要进行回滚日志操作
          clearLog();
      }
      // Setting the same value again, true or false, only logs the call and leaves the file as it
      // is.
      logToFile = enabled;
  }

  boolean isLogToFile() {
      return logToFile;
  }

  public File getLogFile() {
    return logFile;
  }

}
