/*
 * Extends log4j's FileAppender so the active log rolls over when its written character count
 * passes maxFileSize, and also once a night after local midnight. On each rollover the numbered
 * backups fileName.1 to fileName.N shift up, and each file keeps its creation time. Every write
 * goes through the inner counting writer, which can instead put the text into one
 * password-encrypted zip entry written straight to the FileOutputStream kept by setFile. When a
 * retention in days is set, rollOver hands the oldest backup and every backup created before today
 * to a LogWarehouseThread. That thread files the backup, zipped, into a per-day directory and
 * removes day directories older than the retention. rollOver, setFile, setZipped and the archiving
 * threads all synchronize on the appender, so archiving waits until a rollover has finished.
 */
package it.pellelor.servlet;

import it.pellelor.servlet.decrypt.Decryptor;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.helpers.QuietWriter;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.LoggingEvent;

public class RollingFileAppender extends FileAppender {

	/**
	 * Used as the logger of the rollover notice event and, from separate threads, to report
	 * failures.
	 */
	static final Logger logger = Logger.getLogger(RollingFileAppender.class);
	
	/**
	 * Compared with the writer's character count, not the file's byte size; in zip mode that count
	 * is of text before compression.
	 */
	protected long maxFileSize = 1024 * 1024 * 10L;	// default file size 10 Mb
	/**
	 * At zero or less no backup is kept and a rollover truncates the active file in place.
	 */
	protected int maxBackupIndex = 1; // default only 1 backup
    /**
     * Set by originalRollOver to the count at rollover plus maxFileSize and cleared to 0 only when
     * the rollover completes, so a failed rollover is not retried on every append.
     */
    private long nextRollover = 0;

    /**
     * Raw stream of the open log file, stored by setFile; the zip writer wraps it directly. It has
     * no initializer, so the value setFile stores during the superclass constructor survives field
     * initialization.
     */
    FileOutputStream fileOutputStream;
    
    String servletName;		// to be used in logging for eventual exceptions in thread  
    String servletVersion;	// reported in the rollover log line
    String servletSite;		// to be used to identify the site
    
    /**
     * Warehouse retention in days; zero or less disables archiving of backups.
     */
    int logwhdays;
    
	/**
	 * Read at the first write of each new file, which is why setZipped forces a rollover to switch
	 * modes.
	 */
	boolean logzipcrypt;
	/**
	 * Passed through Decryptor, and the result is used as the zip password.
	 */
	String logcryptpassword;
	/**
	 * Cleared after the first rollOver; the rollover notice line is written only on later ones.
	 */
	boolean firstTime = true;
	
	/**
	 * Epoch millis of the next local midnight at which subAppend forces a rollover.
	 */
	long nextMidnightRollover;
	
    /**
     * The superclass constructor already opens the file through the overridden setFile, before any
     * of these fields are assigned.
     */
    public RollingFileAppender(Layout layout, String filename, 
    		String servletName,
    		String servletVersion,
    		String servletSite,
    		int logwhdays,
    		boolean logzipcrypt,
    		String logcryptpassword) throws IOException {
    	
        super(layout, filename);
        this.servletName = servletName;
        this.servletVersion = servletVersion;
        this.servletSite = servletSite;
        this.logwhdays = logwhdays;
        this.logzipcrypt = logzipcrypt;
        this.logcryptpassword = logcryptpassword;
        // Name without directories; WarehouseDirFilter matches warehouse directories by this
        // prefix.
        this.logFileBaseName = new File(filename).getName();
        
		long now = System.currentTimeMillis();
		// Adding 25 hours to today's midnight always lands inside tomorrow, even on 23- or 25-hour
		// days, and truncating gives tomorrow's midnight. For example, 00:00 plus 25 h is 01:00
		// tomorrow, which truncates to 00:00 tomorrow.
		this.nextMidnightRollover = midnight(midnight(now) + (24 * 60 * 60 * 1000) + 60 * 60 * 1000);	
	
    }

    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    public long getMaximumFileSize() {
        return maxFileSize;
    }

 
    /**
     * Deletes the oldest backup, shifts each fileName.i to fileName.i+1, then moves the active
     * file to fileName.1 and opens a fresh, empty file.
     */
    public void originalRollOver() {

    	if (qw != null) {
            // qw is always our ZipCryptedCountingQuietWriter, set in setQWForFiles
            long size = ((ZipCryptedCountingQuietWriter) qw).getCount();
            // Remembered so that, if the renames below fail, originalSubAppend waits until the
            // count reaches this value before trying again.
            nextRollover = size + maxFileSize;
        }

        boolean renameSucceeded = true;
        // If maxBackups <= 0, then there is no file renaming to be done.
        if(maxBackupIndex > 0) {
            // Delete the oldest file, to keep Windows happy.
            File file = new File(fileName + '.' + maxBackupIndex);
            
            // If this delete fails, no shifting or renaming happens and the current file keeps
            // growing.
            if (file.exists())
                renameSucceeded = file.delete();
            
            // Map {(maxBackupIndex - 1), ..., 2, 1} to {maxBackupIndex, ..., 3, 2}
            for(int i = maxBackupIndex - 1; i >= 1 && renameSucceeded; i--) {
                file = new File(fileName + "." + i);
                if (file.exists()) {
                    File target = new File(fileName + '.' + (i + 1));

                    try {
                    	Path filePath = Paths.get(file.getAbsolutePath());
                    	Path targetPath = Paths.get(target.getAbsolutePath());

                    	// The creation time is read before the move and reapplied after it,
                    	// because rollOver and the warehouse thread use it to decide which day a
                    	// backup belongs to.
                    	FileTime creationTime = 
                    			Files.readAttributes(filePath, BasicFileAttributes.class).creationTime();
                    	
          	
                    	// ATOMIC_MOVE throws instead of copying when an atomic rename is
                    	// impossible; any failure stops the shifting loop.
                    	java.nio.file.Files.move(filePath, 
                    							 targetPath, 
                    							 StandardCopyOption.ATOMIC_MOVE);
                    	

                    	java.nio.file.Files.setAttribute(targetPath, "creationTime", creationTime);
                    	renameSucceeded = true;
                    } catch (Exception e) {

                    	renameSucceeded = false;
                    }

                }
            }

            // Rename fileName to fileName.1
            if (renameSucceeded) {
            	
            	File target = new File(fileName + "." + 1);
                // Closing goes through the writer's close, which also finishes an open zip before
                // the file moves.
                this.closeFile(); // keep windows happy.
                
                file = new File(fileName);

                
                try {

                	Path filePath = Paths.get(file.getAbsolutePath());
                	Path targetPath = Paths.get(target.getAbsolutePath());
                	
                	FileTime creationTime = 
                			Files.readAttributes(filePath, BasicFileAttributes.class).creationTime();
                	
      	
                	java.nio.file.Files.move(filePath, 
                							 targetPath, 
                							 StandardCopyOption.ATOMIC_MOVE);
                	
                	java.nio.file.Files.setAttribute(targetPath, "creationTime", creationTime);
                	renameSucceeded = true;
                } catch(Exception e) {

	            	renameSucceeded = false;
	            }
            		
                // When the move fails, the file is reopened in append mode so logging continues
                // into the same file.
                if (!renameSucceeded) {
	            	try {
						this.setFile(fileName, true, this.bufferedIO, this.bufferSize);
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}

            }
        }

        // Also reached with maxBackupIndex of zero or less; then the active file is truncated in
        // place.
        if (renameSucceeded) {

			try {
				this.setFile(fileName, false, this.bufferedIO, this.bufferSize);
				
				// The fresh file's creation time is stamped with now, since later rollovers read
				// it to pick the archive day.
				java.nio.file.Files.setAttribute(Paths.get(fileName), "creationTime", FileTime.fromMillis(System.currentTimeMillis()));
				
				// Reset counter
	            nextRollover = 0;
			} catch (IOException e) {
				e.printStackTrace();
				
			}
        }

    }

    public void setMaxBackupIndex(int maxBackups) {
        this.maxBackupIndex = maxBackups;
    }

    public void setMaximumFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }
       

    /**
     * OptionConverter.toFileSize parses a KB, MB or GB suffix, as in "10MB". On a null or
     * unparseable value it returns the given default, here the current limit plus one.
     */
    public void setMaxFileSize(String value) {
        this.maxFileSize = OptionConverter.toFileSize(value, maxFileSize+1);
     }

    /**
     * Called by setFile for every new file, so every write goes through this counting, optionally
     * zipping writer and the casts to ZipCryptedCountingQuietWriter hold.
     */
    protected void setQWForFiles(Writer writer) {
        this.qw = new ZipCryptedCountingQuietWriter(writer, errorHandler);

    }

    //original append
    protected void originalSubAppend(final LoggingEvent event) {
    	
        super.subAppend(event);
        if (fileName != null && qw != null) {
            long size = ((ZipCryptedCountingQuietWriter) qw).getCount();
            // Both limits must be reached; after a failed rollover, nextRollover keeps the next
            // attempt further out.
            if (size >= maxFileSize && size >= nextRollover) {
                rollOver();
            }
        }
    }


	/**
	 * Counts characters written and, when logzipcrypt is set, sends the text as bytes into a zip
	 * entry on fileOutputStream instead of the wrapped writer.
	 */
	class ZipCryptedCountingQuietWriter extends QuietWriter {

	    /**
	     * Starts at 0 for each new writer, so also after an append-mode reopen.
	     */
	    protected long count;
	    
	    public ZipCryptedCountingQuietWriter(Writer writer, ErrorHandler eh) {
	        super(writer, eh);
	    }

	    net.lingala.zip4j.io.ZipOutputStream zipOutputStream;
	    
	    /**
	     * Opens the archive on the first write of a file: deflate at level 5 with standard zip
	     * encryption. Returns false on any failure.
	     */
	    boolean initZip() {

	    	ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
	    	
			parameters.setEncryptFiles( true );
			parameters.setEncryptionMethod( Zip4jConstants.ENC_METHOD_STANDARD );
			
			String pwd = new Decryptor().decryption(logcryptpassword);
			
			parameters.setPassword( pwd );
			
		    try {
		    	
		    	// For "logs/app.log" this yields "logs/app". A name without a dot makes substring
		    	// throw, which lands in the catch and returns false.
		    	int index = fileName.lastIndexOf('.');
		    	String baseName = fileName.substring(0, index);
		    	baseName = baseName.endsWith(".log") ? baseName.substring( 0, baseName.length() - 4 ) : baseName;

		    	FileTime creationTime = 
            			Files.readAttributes(Paths.get(fileName), BasicFileAttributes.class).creationTime();
		    	
		    	//sistemo la data di creazione al nome del file
            	SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
				// The entry name takes the hour and minute of the file's creation, so a file
				// created at 14:30 holds the entry "app.1430.log".
				String d = sdf.format(new Date(creationTime.toMillis()));
		
				File logFile = new File(baseName + "." + d + ".log");
		    	String fileName = logFile.getName();
				
		    	parameters.setFileNameInZip( fileName );
			    // The entry has no source file; its content is whatever write passes in
			    // afterwards.
			    parameters.setSourceExternalStream(true);
			    zipOutputStream = new net.lingala.zip4j.io.ZipOutputStream(fileOutputStream);
		        zipOutputStream.putNextEntry(null, parameters);
		        
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		    
		    return true;
	    }
	    public void write(String string) {

	    	// In zip mode the archive is opened lazily. If that fails, the text is dropped
	    	// uncounted and the next write tries again.
	    	if (logzipcrypt && (zipOutputStream == null) && (!initZip())) {
	    		return;
	    	}
	    	
	    	try {
	        	if (logzipcrypt) {
	        		// getBytes uses the platform default charset.
	        		zipOutputStream.write(string.getBytes());
	        	} else {
	        		out.write(string);
	        	}
	            // Counts characters, not bytes, in both modes.
	            count += string.length();
	        } catch(IOException e) {
	            errorHandler.error("Write failure.", e, ErrorCode.WRITE_FAILURE);
	        }
	    }

	    public long getCount() {
	      return count;
	    }
	    
	    public void setCount(long count) {
	      this.count = count;
	    }
	    
		/**
		 * Finishing the entry and the archive writes the zip's closing records before the
		 * underlying writer closes. Clearing the field lets the next file start its own archive,
		 * and a ZipException is printed while closing continues.
		 */
		public void close() throws IOException {
			
			if (zipOutputStream != null) {
				try {
					zipOutputStream.flush();
				    zipOutputStream.closeEntry();
			        zipOutputStream.finish();
			        
					zipOutputStream = null;
				} catch (ZipException e) {
					e.printStackTrace();
				}
			}
			
		   super.close();
		}
	}
	
	/**
	 * Truncates an epoch-millis instant to 00:00:00.000 of the same day in the JVM's default time
	 * zone.
	 */
	static long midnight(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}	
	
	/**
	 * Any Throwable is swallowed, including the NullPointerException from a null argument.
	 */
	static void cleanup(File f) {
		try {f.delete();} catch (Throwable t) {}
	}
	
	String logFileBaseName;
	
	class WarehouseDirFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			return (pathname.isDirectory() && pathname.getName().startsWith(logFileBaseName));
		}
	}
	
	/**
	 * Shared by all warehouse threads of this appender.
	 */
	final FileFilter warehouseDirFilter = new WarehouseDirFilter();

	/**
	 * Built in the rolling thread, where the constructor renames the backup at once; run later,
	 * under the appender's lock, to archive it and prune old day directories.
	 */
	class LogWarehouseThread extends Thread {

		File logFile;
		String baseName;
		File whDayDir;
		/**
		 * Midnight today minus logwhdays days; files and day directories dated before it are not
		 * kept.
		 */
		long dropBefore;

		public LogWarehouseThread(final File logFile) {
			
			this.logFile = logFile;
			
			final long midnightToday = midnight(System.currentTimeMillis());
			
			dropBefore = midnightToday - logwhdays * 24L * 60 * 60 * 1000;

			File       renamedLogFile = null;
			
			try {

				// For "app.log.3" the last extension is cut to give "app.log", then the trailing
				// ".log" is removed, giving "app".
				int index = logFile.getName().lastIndexOf('.');
				
		        baseName = logFile.getName().substring(0, index);
		        baseName = baseName.endsWith(".log") ? baseName.substring( 0, baseName.length() - 4 ) : baseName;
				
				BasicFileAttributes attributes = java.nio.file.Files.readAttributes(Paths.get(logFile.toURI()), BasicFileAttributes.class);
				
				FileTime creationTime = attributes.creationTime();

				// files older than the retention period are not archived
				if (creationTime.toMillis() >= dropBefore) {
				
	            	SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
					
					String d = sdf.format(new Date(creationTime.toMillis()));
					
					// The first six characters, yyMMdd, name the day directory and the last four,
					// HHmm, go into the file name, so the file becomes app.HHmm.log inside
					// app.logs.yyMMdd.
					renamedLogFile = new File(logFile.getParent(), baseName + "." + d.substring(6) + ".log");
					// A backup of the same minute still waiting for its thread keeps its name; this
					// one takes the next free "app.HHmm.n.log".
					for (int n = 2; renamedLogFile.exists(); n++) {
						renamedLogFile = new File(logFile.getParent(), baseName + "." + d.substring(6) + "." + n + ".log");
					}
					// The rename runs in the calling thread, so rollOver can move the oldest
					// backup away before originalRollOver deletes that name.
					logFile.renameTo(renamedLogFile);
					
					this.logFile = renamedLogFile;		
					// Uses the constructor parameter, which sits in the same directory. Left null
					// for files older than the retention; run then neither archives nor deletes
					// them.
					whDayDir = new File(logFile.getParent(), baseName + ".logs." + d.substring(0, 6));
				}
							
				setName("LogWarehouseThread-" + baseName);
				
			}
			catch(Throwable t) {

				// On failure the file is deleted under every name it may carry, and the error is
				// rethrown to the caller.
				RollingFileAppender.cleanup(logFile);
				RollingFileAppender.cleanup(renamedLogFile);
				RollingFileAppender.cleanup(this.logFile);

				throw new RuntimeException("Exception building LogWarehouseThread-" + baseName, t);
			}

		}
		
		/**
		 * Removes the files and then the directory of every day directory dated before dropBefore.
		 */
		void dropOldLogWarehouseDirs() {
			try {
				
				File dir = logFile.getParentFile();
				
				File[] whDirs = dir.listFiles(warehouseDirFilter);

				for (int i=0; i<whDirs.length; i++) {
					
					final String dirname = whDirs[i].getName();
					
					// baseName + ".logs." + six digits is exactly baseName's length plus 12; other
					// matches of the prefix filter are skipped.
					if (!dirname.startsWith(baseName + ".logs.") || (dirname.length()!=baseName.length()+12)) {
						continue;
					}
					
					java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyMMdd");					
					Date d = null;
					try {d = sdf.parse(dirname.substring(dirname.length()-6));}
					catch(ParseException e) {
						// If this logger routes to this appender, a separate thread waits for the
						// appender's lock instead of logging from inside the pass.
						new Thread("DropOldLogWarehouseDirs-" + servletName + "Exception") {
							@Override
							public void run() {
								logger.error("Exception parsing date zip log file: '"+dirname.substring(dirname.length()-6)+"'", e);
							}}.start();						
						// An unparseable date ends the whole pass; the remaining directories wait
						// for the next run.
						return;
					}
					final long fileMidnight = midnight(d.getTime());
					
					if (fileMidnight < dropBefore) {

						File[] files = whDirs[i].listFiles();
						for (int j=0; j<files.length; j++) {
							// Delete results are not checked; a directory still holding entries
							// afterwards is not removed.
							files[j].delete();
						}
						
						whDirs[i].delete();
					}				
				}
			}
			catch(final Throwable t) {
				
				t.printStackTrace();
				new Thread("DropOldLogWarehouseDirs-" + servletName + "Exception") {
					@Override
					public void run() {
						logger.error("Exception in DropOldLogWarehouseDirs.", t);
					}}.start();
			}
		}
		
		/**
		 * Checks the zip local-header signature: bytes 0x50 and 0x4B, then a third byte no greater
		 * than 0x07. A file that cannot be read counts as not zip.
		 */
		boolean isZip(String fname) {
			
			FileInputStream fis = null;
			
			try {
				
				fis = new FileInputStream(fname);

				if ( fis.read() != 0x50 ) return false;
				if ( fis.read() != 0x4b ) return false;
				if ( fis.read() > 0x07 ) return false;
				
			} catch (Throwable t) {
	
				t.printStackTrace();
				return false;
				
			} finally {

				try {fis.close();} 
				catch (Throwable t) {
					t.printStackTrace();
				}
			}

			return true;
		}
		
		public void run() {
			
			// Holding the appender's lock keeps this from running while a rollover or setFile is
			// in progress.
			synchronized (RollingFileAppender.this) {
				if (whDayDir != null) {
					try {
						whDayDir.mkdir();
						
						// One past the current entry count, so archives of the same day get
						// distinct names; two existing files give the suffix ".3.zip".
						int count = whDayDir.list().length + 1;

						
						Path logFilePath = Paths.get(logFile.getAbsolutePath());
						
						// Files written in zip mode are already encrypted zips and are moved
						// unchanged; plain text is compressed into a new zip.
						if (isZip(logFile.getAbsolutePath())) {
							
				        	Path whlogFilePath = Paths.get(whDayDir.getAbsolutePath() + "/" + logFile.getName() + "." + count + ".zip");
				        	Files.move(logFilePath, whlogFilePath, StandardCopyOption.ATOMIC_MOVE);

						} else {
						
							String whTargetFileName = whDayDir.getAbsolutePath() + "/" + logFile.getName() + "." + count + ".zip";

							try (FileOutputStream fos = new FileOutputStream(whTargetFileName);
				            ZipOutputStream zipOut = new ZipOutputStream(fos);
				            FileInputStream fis = new FileInputStream(logFile)) {
				            ZipEntry zipEntry = new ZipEntry(logFile.getName());
				            zipOut.putNextEntry(zipEntry);
				            
				            byte[] bytes = new byte[10240];
				            int nc;
				            while ((nc = fis.read(bytes)) >= 0) {
				            	zipOut.write(bytes, 0, nc);
				            }
				            
				            zipOut.close();
				            fis.close();
				            fos.close();
							}
							
							// The archive inherits the log's creation and modification times.
							FileTime creationTime = 
							Files.readAttributes(logFilePath, BasicFileAttributes.class).creationTime();
				        	
	
					    	Files.setAttribute(Paths.get(whTargetFileName), "creationTime", creationTime);
					    	new File(whTargetFileName).setLastModified(logFile.lastModified());
						}
						
					}
					catch(final Throwable t) {
						
						t.printStackTrace();
						
						new Thread("LogWarehouse-" + servletName + "Exception") {
							@Override
							public void run() {
								logger.error("Exception in LogWarehouseThread. "+logFile.getName()+" is lost.", t);
							}}.start();
					}
						
					// The source is deleted whether or not archiving succeeded, as the error
					// message says.
					logFile.delete();
				}
				
				// Pruning runs even when the file was too old to archive.
				dropOldLogWarehouseDirs();
			}
		}
	}

	public synchronized void rollOver() {
		// archive the oldest backup before it gets deleted by the rollover
		
		try {
			// The oldest backup would be deleted by originalRollOver, so it is handed to a
			// warehouse thread first.
			if (logwhdays>0) {
				File maxIndexFile = new File(fileName + "." + maxBackupIndex);
				if (maxIndexFile.exists()) {
					LogWarehouseThread th = new LogWarehouseThread(maxIndexFile);
					th.start();
				}
			}
		} catch(final Throwable t) {
			
			new Thread("LogRollover-" + servletName + "Exception") {
				@Override
				public void run() {
					logger.error("Exception in log rollover. "+fileName+"."+maxBackupIndex+" is lost.", t);
				}}.start();
		}
		
		originalRollOver();
		
		if (!firstTime) {
			// Written with originalSubAppend so the midnight check in subAppend is not entered
			// again; the line goes into the freshly opened file.
			this.originalSubAppend( new LoggingEvent("org.apache.log4j.Logger", logger, Level.INFO, "LOG ROLLOVER " + servletName + " ("+servletVersion+", "+servletSite+")", null));
		}
		
		//finally check if file has really rolled over		
		File tmp = new File(fileName + ".1");
		if(!tmp.exists()) {
			new Exception("LOG ROLLOVER FAILED !!!!!!").printStackTrace();
		}
		
		try {
			
			long midnightToday = midnight(System.currentTimeMillis());

			// Every backup created before today's midnight is archived, so each day's files leave
			// the numbered set at the first rollover after midnight.
			for (int i=1; i<=maxBackupIndex; i++) {
				File file = new File(fileName + "." + i);
				
				if (file.exists()) {

					FileTime creationTime = 
							Files.readAttributes(Paths.get(fileName + "." + i), BasicFileAttributes.class).creationTime();

					if (logwhdays > 0 && midnight(creationTime.toMillis()) < midnightToday) {
						new LogWarehouseThread(file).start();
					}
				}
			}
		} catch(final Throwable t) {
			
			new Thread("LogRollover-" + servletName + "Exception") {
				@Override
				public void run() {
					logger.error("Exception in rollover. Log File Creation times could be wrong", t);
				}}.start();
		}
		
		firstTime=false;
	}


	
	// rolls over once a day, past midnight, in addition to the size based rollover
    protected void subAppend(LoggingEvent event) {

		long n = System.currentTimeMillis();
		if (n >= nextMidnightRollover) {
			// Steps from today's midnight, as the constructor does, so after days without logs the
			// target is tomorrow again and only one rollover runs.
			nextMidnightRollover = midnight(midnight(n) + (24 * 60 * 60 * 1000) + 60 * 60 * 1000);
	        rollOver();
		}
		
    	originalSubAppend(event);
    }

    //called by constructor of FileAppender
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
		// It does not make sense to have immediate flush and bufferedIO.
		if (bufferedIO) {
			setImmediateFlush(false);
		}

		// reset closes the previous writer, which finishes its zip, before the new file is opened.
		reset();
				
		try {
			fileOutputStream = new FileOutputStream(fileName, append);
		} catch(FileNotFoundException ex) {
			// If the parent directory is missing, it is created and the open is retried once;
			// otherwise the original exception propagates.
			String parentName = new File(fileName).getParent();
			if (parentName != null) {
				File parentDir = new File(parentName);
				if (!parentDir.exists() && parentDir.mkdirs()) {
					fileOutputStream = new FileOutputStream(fileName, append);
				} else {
					throw ex;
				}
			} else {
				throw ex;
			}
		}

		Writer fw = createWriter(fileOutputStream);
		if (bufferedIO) {
			fw = new BufferedWriter(fw, bufferSize);
		}
		this.setQWForFiles(fw);
		// Assigned before writeHeader because the header's write may open the zip, and initZip
		// reads fileName.
		this.fileName = fileName;
		this.fileAppend = append;
		this.bufferedIO = bufferedIO;
		this.bufferSize = bufferSize;
		writeHeader();
	}
    
    public synchronized void setZipped(boolean bool) {
        // The flag changes before rollOver, so the fresh file is written in the new mode and no
        // file mixes plain text with zip data.
        if (logzipcrypt != bool) {
        	logzipcrypt = bool;
            rollOver();
        }
    }

    public boolean isZipped() {
        return logzipcrypt;
    }
    
}
