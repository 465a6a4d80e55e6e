/*
 * Generates numeric IDs by concatenating the current millisecond timestamp, a four-digit rolling
 * sequence and a two-digit host number. The sequence is a static counter shared by all instances
 * and advanced only inside blocks synchronized on the class, so concurrent callers in one JVM get
 * distinct sequence values. The host number comes from the last octet of the first IPv4 address
 * found, or from a random value. Static helpers fetch the instance registered in the Spring
 * context and delegate to it.
 */
package com.product.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

public class UniqueID {
    
    /**
     * Shared rolling sequence, read and updated only in createId, whose callers hold the class
     * lock.
     */
    private static Integer number = new Integer(0);
    
    /**
     * Computed once when the instance is constructed and parsed as an integer on every createId
     * call.
     */
    private String hostId = getEndIp();
    
    private Random random = new Random();
    
    public long getId(){
        return getId(true);
    }
    
    public long getId(boolean isRandom){
        // Locks on the class rather than the instance because the counter is static and shared by
        // every instance.
        synchronized(UniqueID.class){
            return  createId(isRandom);
        }
    }
    
    public List<Long> getIdArray(int number){
        return getIdArray(number,true);
    }
    
    public List<Long> getIdArray(int number,boolean isRandom){
        List<Long> retArray = new ArrayList<>();
        // The whole batch is produced under one lock, so its sequence values are consecutive,
        // wrapping after 9999.
        synchronized(UniqueID.class){
            for(int i = 0;i < number;i++){
                retArray.add(createId(isRandom));
            }
        }
        return retArray;
    }
    
    //ID由时间戳、四位序号和两位主机号组成
    private long createId(boolean isRandom){
        // Example: a 13-digit timestamp T, sequence 42 and host "7" give the digits of T followed
        // by "0042" and "07", a 19-digit long. Up to 10000 IDs per millisecond and host stay
        // distinct before the sequence wraps.
        long dtTime = System.currentTimeMillis();
        String dtTimeStr = String.valueOf(dtTime);
    
        String numberStr = String.format("%1$04d",number);
    
        String uidStr = dtTimeStr + numberStr;
    
        //序号在0到9999之间循环
        number = (number + 1) % 10000;
        
        int hostIdInt = Integer.parseInt(hostId);
        
        // Pads single-digit hosts, e.g. 5 becomes "05"; getEndIp never returns more than two
        // digits, so the suffix is two digits.
        String currentHostID = String.format("%1$02d",hostIdInt);

        return Long.parseLong(uidStr + currentHostID);
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = getEndIp();
    }

    public static long getUniqueID(){
        return getUniqueID(false);
    }

    public static long getUniqueID(boolean isRandom){
        // Requires a UniqueID bean reachable through SpringContext; that bean's hostId and the
        // shared counter produce the ID.
        UniqueID uniqueID = SpringContext.getContext().getBean(UniqueID.class);
        return uniqueID.getId(false);
    }

    public static List<Long> getUniqueIDArray(int size){
        UniqueID uniqueID = SpringContext.getContext().getBean(UniqueID.class);
        return uniqueID.getIdArray(size);
    }
    
    public static String getEndIp(){
        Random random = new Random();
        String ipEnd = String.valueOf(random.nextInt(999));
        String ip = getIp();
        if("127.0.0.1".equals(ip)){
            if(ipEnd.length() > 2){
                ipEnd = ipEnd.substring(1);
            }
            return ipEnd;
        }
        String[] ips = ip.split("\\.");
        if(ips.length != 4){
            if(ipEnd.length() > 2){
                ipEnd = ipEnd.substring(1);
            }
            return ipEnd;
        }else{
            String ipStr = ips[3];
            if(ipStr.length() > 2){
                ipStr = ipStr.substring(1);
            }
            return ipStr;
        }
    }
    
    private static String getIp(){
        String rtIP = "127.0.0.1";
        Enumeration allNetInterfaces = null;	
        try {
             allNetInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e1) {
             e1.printStackTrace();
        }
        NetworkInterface netInterface;
        InetAddress ip = null;
    
        while (allNetInterfaces.hasMoreElements()){
            netInterface = (NetworkInterface)allNetInterfaces.nextElement();
            Enumeration addresses = netInterface.getInetAddresses();
            while (addresses.hasMoreElements()){
                ip = (InetAddress) addresses.nextElement();
                if (ip != null && ip instanceof Inet4Address){
                    return ip.getHostAddress();
                }
            }
        }
        return rtIP;
    }
}
