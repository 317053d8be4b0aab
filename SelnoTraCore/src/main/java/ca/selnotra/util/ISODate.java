package ca.selnotra.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Java class which contains all Date maneuvers.
 */
public class ISODate {
    int intDateFormat	= DateFormat.MEDIUM;
    int intTimeFormat	= DateFormat.MEDIUM;
    Locale objZoneFormat= Locale.CANADA_FRENCH;
    /**
     * debugging flag (default=false)
     */
    public static boolean debug = false;
    /**
     * This class's version
     */
    public static String Version = "ISODate 1.1.0 2022-06-02";
    /**
     * Constant String date containing "null date".
     */
    public static final String NULL_DATE = new String("1753-01-01");
    /**
     * Constant String datetime containing "null datetime".
     */
    public static final String NULL_DATETIME =
         new String("1753-01-01 00:00:00");
    static String TZName=null;
    static TimeZone TZ=null;

    /**
     * Sets global timezone to be used in JVM
     * @param Name of timezone to use
     * ex. EST, EDT, CST, 0GMT, ...
     */
    public static void setTimeZone (String Name) {
        if (Name ==null) {
            TZName=null;
            TZ=null;
            return;
        }
        if (TZName==null) {
            TZName=Name;
            TZ=TimeZone.getTimeZone(TZName);
            return;
        }
        if (!TZName.equals(Name)) {
            TZName=Name;
            TZ=TimeZone.getTimeZone(TZName);
        }
    }
    
    /**
     * Returns a string representing the ISO date, using the server's 
     * current time
     * taking into account timezone
     * @return the ISO date
     */
    public static String getISODate() {
        Calendar cal=Calendar.getInstance();
        if (TZ!=null) {
            cal.setTimeZone(TZ);
            // getISODate(Date) reads the JVM zone: move the time by the two zones' offsets now.
            cal.add (Calendar.MILLISECOND, TZ.getOffset(cal.getTimeInMillis())
                - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
        }
        return getISODate(cal.getTime());
    }

    /**
     * Returns a string representing a long (ms time) object as an ISO date.
     * Note: this method does not taking into account timezones unless 
     * timezone is in long
     * value
     * @param TS a timestamp
     * @return the ISO date
     */
    public static String getISODate(long TS) {
        return getISODate(new Date(TS));
    }
    
    /**
     * Returns a string representing a java Date (ms time) object as an 
     * ISO date.
     * NB. this method does not take into account timezones unless timezone is 
     * in long value
     * @param aDate a date object
     * @return the ISO date
     */
    public static String getISODate(Date aDate) {
        if (aDate==null) { 
            return NULL_DATETIME; 
        }
        return (aDate.getYear()+1900)+"-"
                +((aDate.getMonth()<9)?"0":"")+(aDate.getMonth()+1)+"-"
                +((aDate.getDate()<10)?"0":"")+aDate.getDate()+" "
                +((aDate.getHours()<10)?"0":"")+aDate.getHours()+":"
                +((aDate.getMinutes()<10)?"0":"")+aDate.getMinutes()+":"
                +((aDate.getSeconds()<10)?"0":"")+aDate.getSeconds();
    }

    /**
     * Returns a string representing the old ISO date, using the server's
     * current time
     * NB. this method does not take into account timezones
     * @return the ISO date
     * @see #getISODate
     */
    public static String getIsoDate() {
        return getIsoDate(new Date());
    }

    /**
     * Returns a string representing a long (ms time) object as an 
     * old ISO date.  
     * NB. this method does not take into account timezones unless 
     * timezone is in long value
     * @param TS a timestamp
     * @return the old ISO date
     */
    public static String getIsoDate(long TS) {
        return getIsoDate(new Date(TS));
    }
    
    /**
     * Returns a string representing a java Date (ms time) object as an 
     * old ISO date.
     * NB. this method does not take into account timezones unless timezone 
     * is in long value
     * @param aDate date
     * @return the old ISO date
     * @see #getISODate
     */
    public static String getIsoDate(Date aDate) {
        if (aDate==null) { 
            return NULL_DATETIME; 
        }
        return (aDate.getYear()+1900)+"-"
                +((aDate.getMonth()<9)?"0":"")+(aDate.getMonth()+1)+"-"
                +((aDate.getDate()<10)?"0":"")+aDate.getDate();
    }

    /**
     * Returns a string representing the old ISO time (w/o date), 
     * using the server's
     * current time
     * NB. this method does not take into account timezones
     * @return the old ISO time
     */
    public static String getIsoTime() {
        return getIsoTime(new Date());
    }

    /**
     * Returns a string representing a java Date (ms time) object as an 
     * old ISO time (w/o date).
     * NB. this method does not take into account timezones unless timezone 
     * is in long value
     * @param aDate date
     * @return the old ISO time
     * @see #getISODate
     */
    public static String getIsoTime(Date aDate) {
        if (aDate==null) { 
            return NULL_DATETIME; 
        }
        return ((aDate.getHours()<10)?"0":"")+aDate.getHours()+":"
                +((aDate.getMinutes()<10)?"0":"")+aDate.getMinutes()+":"
                +((aDate.getSeconds()<10)?"0":"")
                    +aDate.getSeconds();
    }

    /**
     * Returns a java Date object based on the string provided which may be a 
     * time, a date or a datetime.
     * Ex. 1923-01-30 or 23:30:00 or 1923-01-30 23:30 or 30-01-23 18:30:25
     * NB. this method does not take into account timezones unless timezone 
     * is in long value
     * @param idate the date
     * @return the constructed Date
     */
    public static Date makeDate (String idate) {
        Date  Result;
        int  an, mo, da, p1, p2, p3;
        String[] tparts;
        int    aPos =-1;
        String dateTerm=null, timeTerm=null;

        Result=new Date();
        if (idate==null) { 
            return Result; 
        }
        if(idate.length()==0) {
            return Result;
        }
        try {
            if ((aPos=idate.indexOf(" "))>-1) {
                if(idate.indexOf(":")>aPos) {
                    dateTerm=idate.substring(0,aPos).trim();
                    timeTerm=idate.substring(aPos).trim();
                } else {
                    timeTerm=idate.substring(0,aPos).trim();
                    dateTerm=idate.substring(aPos).trim();
                }
            } else {
                if(idate.indexOf(":")>-1) {
                    timeTerm=idate;
                } else {
                    dateTerm=idate;
                }
            }
            if(timeTerm!=null) {
                tparts=StringUtils.ParseIt(timeTerm,":");
                if(tparts.length>0) {
                    Result.setHours(Integer.parseInt(tparts[0]));
                }
                if(tparts.length>1) {
                    Result.setMinutes(Integer.parseInt(tparts[1]));
                } else {
                    Result.setMinutes(0);
                }
                if(tparts.length>2) {
                    Result.setSeconds(Integer.parseInt(tparts[2]));
                } else {
                    Result.setSeconds(0);
                }
            }

            if(dateTerm!=null) {
                tparts=StringUtils.ParseIt(dateTerm,"-");
                an=Result.getYear()+1900;
                mo=0;
                da=1;
                if(tparts.length<2) {
                    tparts=StringUtils.ParseIt(dateTerm,"/");
                }
                if(tparts.length<2) {
                    tparts=StringUtils.ParseIt(dateTerm,".");
                }
                if(tparts.length<2) {
                    an=Integer.parseInt(dateTerm);
                    if(an<100) {
                        an=an+2000;
                    }
                } else {
                    p1=Integer.parseInt(tparts[0]);
                    p2=Integer.parseInt(tparts[1]);
                    p3=Integer.parseInt(tparts[2]);
                    if(p1>31) {
                        an = p1;
                        if(p2>12) {
                            mo=p3-1; da=p2;
                        } else {
                            if(p3>12) {
                                mo=p2-1; da=p3;
                            } else {
                                mo=p2-1; da=p3;
                            }
                        }
                    } else if(p2>31) {
                        an = p2;
                        if(p1>12) {
                            mo=p3-1; da=p1;
                        } else {
                            if(p3>12) {
                                mo=p1-1; da=p3;
                            } else {
                                mo=p1-1; da=p3;
                            }
                        }
                    } else if(p3>31) {
                        an = p3;
                        if(p2>12) {
                            mo=p1-1; da=p2;
                        } else {
                            if(p1>12) {
                                mo=p2-1; da=p1;
                            } else {
                                mo=p1-1; da=p2;
                            }
                        }
                    } else {
                        if(p2<13) { 
                            mo=p2-1; da=p1; an=p3; 
                        } else if(p1<13) {
                            mo=p1-1; da=p2; an=p3; 
                        } else { mo=p3-1; da=p2; an=p1; }
                    }
                }
                if(an<100) {
                    an+=2000;
                }
                // Day 1 first, so today's day of month can't carry the new month into the next.
                Result.setDate(1);
                Result.setYear(an-1900);
                Result.setMonth(mo);
                Result.setDate(da);
            }
            return Result;
        } catch(Exception e) {
            if(debug) {
                System.out.println("exc: "+e);
                e.printStackTrace();
            }
            return new Date(0);
        }
    }

    /**
     * Method SetDateFormat.
     * @param intFormat
     */
    public void SetDateFormat( int intFormat )       {
            intDateFormat = intFormat;
    }

    /**
     * Method SetTimeFormat.
     * @param intFormat
     */
    public void SetTimeFormat( int intFormat )       {
            intTimeFormat = intFormat;
    }

    /**
     * Method SetLocalFormat.
     * @param objFormat
     */
    public void SetLocalFormat( Locale objFormat )   {
            objZoneFormat = objFormat;
    }

    /**
     * Method GetStringDateTime.
     * @param dtmDate
     * @return String
     */
    public String GetStringDateTime( Date dtmDate )  {

            DateFormat dfFormatDateTime =   DateFormat.getDateTimeInstance ( 
                                                                          intDateFormat ,
                                                                          intTimeFormat ,
                                                                          objZoneFormat );

            TimeZone tzDefaut = TimeZone.getDefault();

            dfFormatDateTime.setTimeZone( tzDefaut );

            return  dfFormatDateTime.format( dtmDate );
    }

    /**
     * Method GetSystemDateTime.
     * @return String
     */
    public String GetSystemDateTime()  {
            Date dtmDate = new Date();
            return  GetStringDateTime( dtmDate );
    }

    /**
     * Method GetStringDate.
     * @param dtmDate
     * @return String
     */
    public String GetStringDate( Date dtmDate )  {


            DateFormat dfFormatDate =   DateFormat.getDateInstance ( 
                                                                      intDateFormat ,
                                                                      objZoneFormat );

            TimeZone tzDefaut = TimeZone.getDefault();
            dfFormatDate.setTimeZone( tzDefaut );

            return  dfFormatDate.format( dtmDate );

    }

    /**
     * Method GetSystemDate.
     * @return String
     */
    public String GetSystemDate()  {
            Date dtmDate = new Date();
            return  GetStringDate( dtmDate );
    }

    /**
     * Method GetStringTime.
     * @param dtmDate
     * @return String
     */
    public String GetStringTime( Date dtmDate )  {

            DateFormat dfFormatTime =   DateFormat.getTimeInstance ( 
                                                                      intTimeFormat ,
                                                                      objZoneFormat );

            TimeZone tzDefaut = TimeZone.getDefault();
            dfFormatTime.setTimeZone( tzDefaut );

            return  dfFormatTime.format( dtmDate );

    }

    /**
     * Method GetSystemTime.
     * @return String
     */
    public String GetSystemTime()  {
            Date dtmDate = new Date();
            return  GetStringTime( dtmDate );
    }

public String GetStringDate( String strDateTime )  {

            String strDate = "";

            if ( strDateTime == null )
                return  strDate;
            
            if ( strDateTime.length() > 10 )
                strDate = strDateTime.substring( 0 ,10 );
            else 
                strDate = strDateTime;

            return  strDate;

    }

    public static void main (String[] args) {
        String[] src= { "1926-01-01 20:30" , "26-01-01 20:30" , 
                            "1926-01-01" , "20:30" , 
                            "01-02-03" , "30-06-64" };
                            
        System.out.println(getISODate());
        ISODate a=new ISODate();
        System.out.println(a.GetSystemDateTime());
        System.exit(0);
    } // end test
}
