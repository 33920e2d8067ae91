/*
 * Command objects for the remote media server manager: the base class records a final CommandType,
 * and each nested subclass fixes its type in its constructor and carries one final payload.
 * Register, unregister and registration-check commands hold a MediaServerInfo, while session start
 * and stop commands hold a UDN string. A consumer can switch on getType and cast to the matching
 * subclass to read the payload. Every subclass constructor rejects a null payload with
 * IllegalArgumentException.
 */
package jp.co.prirolix.security.rmsm;

import jp.co.prirolix.upnp.MediaServerInfo;

public class RmsmCommand {
    
    private final CommandType type;
    
    /**
     * Protected, so commands are built through the nested subclasses or from within this package.
     */
    protected RmsmCommand(CommandType type) {
        this.type = type;
    }
    
    public CommandType getType() {
        return type;
    }
    
    public static class RegisterCommand extends RmsmCommand {
        
        private final MediaServerInfo info;
        
        public RegisterCommand(MediaServerInfo info) {
            super(CommandType.REGISTER);
            
            // The check has to follow the super call, which Java requires first; a null info
            // throws before the field is set, so no command with a null payload escapes.
            if(info == null) {
                throw new IllegalArgumentException("info is null");
            }
            
            this.info = info;
        }
        
        public MediaServerInfo getInfo() {
            return info;
        }
    }
    
    public static class UnregisterCommand extends RmsmCommand {
        
        private final MediaServerInfo info;
        
        public UnregisterCommand(MediaServerInfo info) {
            super(CommandType.UNREGISTER);

            if(info == null) {
                throw new IllegalArgumentException("info is null");
            }
            
            this.info = info;
        }
        
        public MediaServerInfo getInfo() {
            return info;
        }
    }
    
    public static class IsRegisteredCommand extends RmsmCommand {
        
        private final MediaServerInfo info;
        
        public IsRegisteredCommand(MediaServerInfo info) {
            super(CommandType.IS_REGISTERED);

            if(info == null) {
                throw new IllegalArgumentException("info is null");
            }
            
            this.info = info;
        }
        
        public MediaServerInfo getInfo() {
            return info;
        }
    }
    
    public static class StartSessionCommand extends RmsmCommand {

        private final String udn;
        
        public StartSessionCommand(String udn) {
            super(CommandType.START_SESSION);

            // Same null rule as the info-based commands, applied to the UDN string.
            if(udn == null) {
                throw new IllegalArgumentException("udn is null");
            }
            
            this.udn = udn;
        }
        
        public String getUdn() {
            return udn;
        }
    }
    
    public static class StopSessionCommand extends RmsmCommand {
        
        private final String udn;
        
        public StopSessionCommand(String udn) {
            super(CommandType.STOP_SEEEION);
            
            if(udn == null) {
                throw new IllegalArgumentException("udn is null");
            }
            
            this.udn = udn;
        }
        
        public String getUdn() {
            return udn;
        }
    }
    
    /**
     * One constant per nested command subclass, five in all.
     */
    public enum CommandType {
        REGISTER,
        UNREGISTER,
        IS_REGISTERED,
        START_SESSION,
        STOP_SEEEION
    }
}
