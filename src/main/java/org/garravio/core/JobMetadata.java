package org.garravio.core;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Classe que representa os metadados relacionados ao agendamento de alguma tarefa.
 * Este objeto encapsula informações como o tipo de trigger associado ao job, a
 * descrição do job e a ação executada pelo job.</p>
 */
public class JobMetadata {

    /**
     * These are plain int codes. The setters and constructors accept any int without checking it
     * against these constants.
     */
    public static interface ACTION_TYPE {
        public static final int JAVA = 0;
        public static final int DB_PROCEDURE = 1;
    }

    public static interface TRIGGER_TYPE {
        public static final int CRON = 0;
        public static final int TIME_INTERVAL = 1;
    }

    public static interface TRANSACTION {
        public static final int AUTO = 0;
        public static final int MANUAL = 1;
    }


    // atributos

    private String uid;
    private String description;
    private int actionType;
    private ScheduledAction jobAction;
    private String targetName;
    /**
     * Defaults to 0, which is TRIGGER_TYPE.CRON, until setTriggerType is called.
     */
    private int triggerType;
    private String triggerExp;
    /**
     * Defaults to 0, which is TRANSACTION.AUTO, until setTxType is called.
     */
    private int txType;
    private String loginData;
    private String dataSourceName;
    private LocaleStrings locale;
    /**
     * These three flags start as true, so a job finalizes its transaction, counts as internal and
     * opens a JAPE session unless a setter turns that off.
     */
    private boolean canFinalize = true;
    private boolean isInternal = true;
    private boolean openJapeSession = true;
    private String typeAuthorization;
    /**
     * Created once per instance and never replaced; only its entries change through putProperty.
     */
    private final Map<String,Object> properties = new HashMap<String,Object>();

    /**
     * Cria uma instância de <code>JobMetadata</code>.
     * @param uid um identificador único para o agendamento do job
     */
    public JobMetadata(String uid, int actionType) {
        // The uid and action type are set only here; the class has no setter for either.
        this.uid = uid;
        this.actionType = actionType;
        // Without an explicit locale, the labels used by toString come from PT_BR.
        this.locale = new LocaleStrings(SchedulerRuntime.Locale.PT_BR);
    }

    /**
     * Cria uma instância de <code>JobMetadata</code>.
     * @param uid um identificador único para o agendamento do job
     * @param locale o idioma
     */
    public JobMetadata(String uid, int actionType, SchedulerRuntime.Locale locale) {
        this.uid = uid;
        this.actionType = actionType;
        this.locale = new LocaleStrings(locale);
    }

    /**
     * Retorna a descrição do job.
     * @return a descrição do job
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Define a descrição do job.
     * @param description descrição do job
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Retorna a ação a ser executada pelo job.
     * @return a ação a ser executada pelo job
     */
    public ScheduledAction getJobAction() {
        return this.jobAction;
    }

    /**
     * Define a ação a ser executada pelo job.
     * @param jobAction ação a ser executada pelo job
     */
    public void setJobAction(ScheduledAction jobAction) {
        this.jobAction = jobAction;
    }

    /**
     * Retorna o nome do alvo associado à ação a ser executada pelo job.
     * @return o nome do alvo associado à ação a ser executada pelo job
     */
    public String getTargetName() {
        return this.targetName;
    }

    /**
     * Define o nome do alvo associado à ação a ser executada pelo job.
     * @param targetName o nome do alvo associado à ação a ser executada pelo job
     */
    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    /**
     * Retorna o identificador do job.
     * @return o identificador do job
     */
    public String getUid() {
        return this.uid;
    }

    /**
     * Retorna o tipo da ação a ser executada pelo agendamento.
     * @return o tipo da ação a ser executada pelo agendamento
     */
    public int getActionType() {
        return this.actionType;
    }

    /**
     * Retorna o tipo do trigger associado ao job.
     * @return o tipo do trigger associado ao job
     */
    public int getTriggerType() {
        return this.triggerType;
    }

    /**
     * Define o tipo do trigger associado ao job.
     * @param triggerType o tipo do trigger associado ao job
     */
    public void setTriggerType(int triggerType) {
        // Expected to be a TRIGGER_TYPE value; it decides how toString labels the trigger.
        this.triggerType = triggerType;
    }

    /**
     * Retorna a expressão do trigger associado ao job.
     * @return a expressão do trigger associado ao job
     */
    public String getTriggerExp() {
        return this.triggerExp;
    }

    /**
     * Define a expressão relacionada ao trigger do job.
     * @param triggerExp a expressão relacionada ao trigger do job
     * @see TRIGGER_TYPE
     */
    public void setTriggerExp(String triggerExp) {
        this.triggerExp = triggerExp;
    }


    public int getTxType() {
        return txType;
    }
    
    /**
     * Expected to be a TRANSACTION value; nothing here checks the range.
     */
    public void setTxType(int txType) {
        this.txType = txType;
    }

    
    @Override
    public String toString() {
    	// Any action type other than JAVA, including values outside ACTION_TYPE, is printed as
    	// "db.procedure".
    	String actionTypeString = (this.actionType == ACTION_TYPE.JAVA) ? "java" : "db.procedure";
        // Only CRON prints literally; every other trigger type, valid or not, shows the localized
        // interval label. An unset trigger type is 0 and so prints as "cron".
        String triggerTypeString = (this.triggerType == TRIGGER_TYPE.CRON) ? "cron" : this.locale.getString(I18nKeys.JM_INTERVAL.getValue());
        
        StringBuffer b = new StringBuffer();
        
        // A null uid, description, target name or trigger expression is appended as the text
        // "null", since StringBuffer does that for null strings.
        b.append("uid: ").append(this.uid).append(this.locale.getString(I18nKeys.JM_DESCRIPTION.getValue()));
        b.append(this.description).append("'\n");
        b.append(this.locale.getString(I18nKeys.JM_ACTION.getValue())).append(actionTypeString);
        b.append(" -> '").append(this.targetName).append("'\n");
        b.append(this.locale.getString(I18nKeys.JM_TRIGGER.getValue())).append(triggerTypeString);
        b.append(" -> '").append(this.triggerExp).append("'\n");
        
        return b.toString();
    }
    
    /**
     * Retorna a string com os dados de login.
     * 
     * @return a string com os dados de login
     */
    public String getLoginData() {
        return this.loginData;
    }
    
    /**
     * Define a string com os dados de login.
     * 
     * @param loginData string com os dados de login
     */
    public void setLoginData(String loginData) {
        this.loginData = loginData;
    }
    
    /**
     * Retorna o nome da fonte de dados associada ao job.
     * 
     * @return o nome da fonte de dados associada ao job
     */
    public String getDataSourceName() {
        return this.dataSourceName;
    }
    
    /**
     * Define o nome da fonte de dados associada ao job.
     * 
     * @param dataSourceName fonte de dados associada ao job
     */
    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }
    
    /**
     * Retorna o valor para indicar se a transação é finalizada ao final do job.
     * @return o valor para indicar se a transação é finalizada ao final do job
     */
    public boolean canFinalize() {
        return this.canFinalize;
    }
    
    /**
     * Define o valor para indicar se a transação é finalizada ao final do job.
     * @param canFinalize o valor para indicar se a transação é finalizada ao final do job
     */
    public void setCanFinalize(boolean canFinalize) {
        this.canFinalize = canFinalize;
    }
    
    /**
     * Define se o job é interno.
     * @param isInternal o valor para indicar se o job é interno
     */
    public void setIsInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }
    
    /**
     * Retorna o valor para indicar se o job é interno.
     * @return o valor para indicar se o job é interno
     */
    public boolean isInternal() {
        return this.isInternal;
    }
    
    /**
     * Retorna o valor para indicar se abre sessão da JAPE antes de executar o job.
     * @return o valor para indicar se abre sessão da JAPE antes de executar o job
     */
    public boolean isOpenJapeSession() {
        return this.openJapeSession;
    }
    
    /**
     * Define valor para indicar se abre sessão da JAPE antes de executar o job.
     * @param openJapeSession o valor para indicar se abre sessão da JAPE antes de executar o job
     */
    public void setOpenJapeSession(boolean openJapeSession) {
        this.openJapeSession = openJapeSession;
    }
    
    /**
     * Retorna a informação do tipo de autorização.
     * @return a informação do tipo de autorização
     */
    public String getTypeAuthorization() {
        return this.typeAuthorization;
    }
    
    /**
     * Define a informação do tipo de autorização.
     * @param typeAuthorization a informação do tipo de autorização
     */
    public void setTypeAuthorization(String typeAuthorization) {
        this.typeAuthorization = typeAuthorization;
    }

    /**
     * Putting a name that is already present replaces its earlier value. HashMap also accepts a
     * null name or a null value.
     */
    public void putProperty(String propertyName, Object value) {
        properties.put(propertyName, value);
    }

    /**
     * Returns null both for a name that was never put and for one stored with a null value, so
     * callers cannot tell these apart.
     */
    public Object getProperty(String propertyName){
        return properties.get(propertyName);
    }
}
