package net.galnelia.util.sql;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;

/**
 * オブジェクトリレーショナルマッピングを支援します。
 *
 */
public class ORMapper {
  /**
   * Generated SQL is cached per entity class for the life of the JVM and shared by every ORMapper.
   * SELECT statements are keyed by the class and the table name, so each table gets its own
   * statement. The other statements are keyed by the class alone: whatever table name applied
   * when a class was first seen, including one from a Table object, fixes that class's SQL text
   * from then on.
   */
  private static ConcurrentHashMap<Class<?>, String> cacheTableNames = new ConcurrentHashMap<Class<?>, String>();
  private static ConcurrentHashMap<List<Object>, String> cacheSelectStatements = new ConcurrentHashMap<List<Object>, String>();
  private static ConcurrentHashMap<Class<?>, String> cacheInsertStatements = new ConcurrentHashMap<Class<?>, String>();
  private static ConcurrentHashMap<Class<?>, String> cacheUpdateStatements = new ConcurrentHashMap<Class<?>, String>();
  private static ConcurrentHashMap<Class<?>, String> cacheDeleteStatements = new ConcurrentHashMap<Class<?>, String>();
  private static ConcurrentHashMap<Class<?>, String> cacheMergeStatements = new ConcurrentHashMap<Class<?>, String>();
  /** Original SQL of the cached statements that check a row-version column. */
  private static Set<String> cacheRowVersionStatements = ConcurrentHashMap.newKeySet();

  private ResultSet rs;
  private Class<?> cls;
  private Object obj;
  private NamedParameterStatement selectStatement;
  private NamedParameterStatement insertStatement;
  private NamedParameterStatement updateStatement;
  private NamedParameterStatement deleteStatement;
  private NamedParameterStatement mergeStatement;


  /**
   * 結果セットとマッピングするコンストラクター
   */
  public ORMapper(ResultSet rs) {
    if (rs == null) throw new IllegalArgumentException();
    this.rs = rs;
  }

  /**
   * 表とマッピングするコンストラクター
   */
  public ORMapper(Class<?> cls) {
    if (cls == null) throw new IllegalArgumentException();
    this.cls = cls;
  }

  /**
   * パラメータ付きの表とマッピングするコンストラクター
   */
  public ORMapper(Object obj) {
    if (obj == null) throw new IllegalArgumentException();
    this.obj = obj;
    this.cls = obj.getClass();
  }

  /**
   * 現在の行をオブジェクトに格納します。
   * このメソッドをコールした場合は、そのオブジェクトのインスタンスは一つのみになります。
   *
   * @param <T>
   *          オブジェクトの型
   * @param returnClass
   *          返すオブジェクトのクラス
   * @return 現在の行の値を格納したオブジェクト
   * @throws SQLException
   * @throws ParseException
   * @throws ReflectiveOperationException
   */
  public <T> T get(Class<T> returnClass) throws SQLException, ParseException, ReflectiveOperationException {
    T obj = null;

    // The field map and column names depend only on metadata, so they can be read before the
    // cursor moves. A scalar class has no field map: its JDK fields cannot be made accessible.
    Map<String, Field> fields = isScalar(returnClass) ? null : getFields(returnClass);
    String[] columnNames = getColumnNames(rs.getMetaData());
    int columnCount = rs.getMetaData().getColumnCount();

    // A fresh result set is moved to its first row. One already on a row is read where it stands
    // and not advanced, so repeated calls return the same row.
    if (rs.isBeforeFirst()) {
      if (rs.next() == false) {
        return null;
      }
    }
    try {
      // Row 0 means there is no current row, for example past the end. Drivers that do not support
      // getRow skip this check.
      if (rs.getRow() == 0) {
        return null;
      }
    } catch (SQLFeatureNotSupportedException e) {/*NOP*/}

    // スカラー値を取得する場合
    if (isScalar(returnClass)) {
      // A scalar is read from column 1 only and extra columns are ignored, whereas getList rejects
      // them.
      @SuppressWarnings("unchecked")
      T tmp = (T) getValue(rs, 1, returnClass);
      obj = tmp;
    } else {
      obj = createInstance(returnClass);

      for (int i = 1; i <= columnCount; i++) {
        // Columns with no matching field are ignored. Fields with no matching column keep whatever
        // the constructor left.
        Field field = fields.get(columnNames[i].toLowerCase());
        if (field != null) {
          Object value = getValue(rs, i, field);
          field.set(obj, value);
        }
      }
    }

    return obj;
  }

  /**
   * 結果セットのデータをオブジェクトの配列に格納します。
   *
   * @param <T> オブジェクトの型
   * @param returnClass オブジェクトの型を表すClassオブジェクト
   * @return オブジェクトの配列
   * @throws SQLException
   * @throws ParseException
   * @throws IllegalArgumentException
   * @throws ReflectiveOperationException
   */
  public <T> List<T> getList(Class<T> returnClass)
      throws SQLException, ParseException, IllegalArgumentException, ReflectiveOperationException {
    List<T> list = new ArrayList<>();

    // スカラー値を取得する場合
    if (isScalar(returnClass)) {
      if (rs.getMetaData().getColumnCount() != 1) {
        throw new IllegalArgumentException(
            "To get as a list of scalar values, it must be a result set with a single column.");
      }
      while (rs.next()) {
        @SuppressWarnings("unchecked")
        T value = (T) getValue(rs, 1, returnClass);
        // getValue turns NULL into 0 or false for a primitive class, but this check puts null
        // back. So getList(int.class) yields null elements for NULL rows, not 0.
        if (rs.wasNull()) {
          value = null;
        }
        list.add(value);
      }
    } else {
      Map<String, Field> fields = getFields(returnClass);
      String[] columnNames = getColumnNames(rs.getMetaData());
      int columnCount = rs.getMetaData().getColumnCount();

      // Reads from the current cursor onward, so rows already passed by get() or next() are not
      // included.
      while (rs.next()) {
        T obj = createInstance(returnClass);
        for (int i = 1; i <= columnCount; i++) {
          Field field = fields.get(columnNames[i].toLowerCase());
          if (field != null) {
            Object value = getValue(rs, i, field);
            field.set(obj, value);

          }
        }
        list.add(obj);
      }
    }

    return list;
  }

  /**
   * 結果セットのデータをイテレータブルに格納します。
   * 接続を切断するとイテレートできなくなります。
   *
   * 主にイテレートする際に応答性を向上させたい場合に使用すると良いでしょう。
   *
   * @param <T> オブジェクトの型
   * @param returnClass オブジェクトの型を表すClassオブジェクト
   * @return オブジェクトのイテレータブル
   * @throws SQLException
   */
  public <T> ObjectIterable<T> getIterable(Class<T> returnClass)
      throws SQLException {
    ObjectIterator<T> it = new ObjectIterator<T>(returnClass, rs);
    return new ObjectIterable<T>(it);
  }

  /**
   * 結果セットのデータをイテレータに格納します。
   * 接続を切断するとイテレートできなくなります。
   *
   * 主にイテレートする際に応答性を向上させたい場合に使用すると良いでしょう。
   *
   * @param <T> オブジェクトの型
   * @param returnClass オブジェクトの型を表すClassオブジェクト
   * @return オブジェクトのイテレータ
   * @throws SQLException
   */
  public <T> ObjectIterator<T> getIterator(Class<T> returnClass)
      throws SQLException {
    return new ObjectIterator<T>(returnClass, rs);
  }

  /**
   * データベースのSELECT文を生成します。
   *
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getSelectStatement() throws SQLException, IllegalArgumentException, IllegalAccessException {
    // The connection is opened here only to read table and driver metadata, and it is closed when
    // this method returns.
    try (
        Connection cn = DataSource.getConnection();
        ) {
      String tableName = getTableName(cn, cls);
      return getSelectStatement(cn, tableName, obj);
    }
  }

  /**
   * データベースのSELECT文を生成します。
   * パラメータ付き文を生成する場合はこのメソッドを使ってください。
   *
   * @param obj パラメータが値をもつオブジェクト
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getSelectStatement(Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    try (
        Connection cn = DataSource.getConnection();
        ) {
      String tableName = getTableName(cn, cls);
      return getSelectStatement(cn, tableName, obj);
    }
  }

  /**
   * データベースのSELECT文を生成します。
   *
   * @param cn {@link Connection}
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getSelectStatement(Connection cn) throws SQLException, IllegalArgumentException, IllegalAccessException {
    String tableName = getTableName(cn, cls);
    return getSelectStatement(cn, tableName, obj);
  }

  /**
   * データベースのSELECT文を生成します。
   * パラメータ付き文を生成する場合はこのメソッドを使ってください。
   *
   * @param cn {@link Connection}
   * @param tableName 表の名前
   * @param obj パラメータ値をもつオブジェクト
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getSelectStatement(Connection cn, String tableName, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    // Built once per ORMapper; later calls on the same instance only rebind parameters. The cache
    // is keyed by the class and tableName; on a hit the statement is rebuilt from the SQL text
    // alone, so the connection is not consulted.
    if (selectStatement == null) {
      String sql = cacheSelectStatements.get(Arrays.asList(cls, tableName));
      if (sql == null) {
        // 存在する表名を取得する
        if (tableName == null) {
          if (obj instanceof Table) {
            tableName = ((Table) obj).getTableName();
          } else {
            tableName = getTableName(cn, cls);
          }
        }
        // DatabaseMetaDataを得る
        DatabaseMetaData md = cn.getMetaData();
        // Statementを生成する
        NamedParameterStatement npst = StatementBuilder
            .getInstance(md).createSelectStatement(md, cls, tableName, obj);

        sql = npst.getOriginalSql();
        cacheSelectStatements.put(Arrays.asList(cls, tableName), sql);
        selectStatement = npst;
      } else {
        selectStatement = new NamedParameterStatement(sql);
      }
    }

    // パラメータをセットする
    selectStatement.clearParameters();
    // obj must be an instance of the class this mapper was made for, or IllegalArgumentException
    // is thrown. Only parameters whose name matches a declared field, ignoring case, are bound
    // from obj. The rest are left unset.
    if (obj != null) {
      if (cls.isInstance(obj) == false) {
        throw new IllegalArgumentException();
      }
      Map<String, Field> fields = getFields(cls);
      for (String parameterName : selectStatement.getParameterNames()) {
        Field field = fields.get(parameterName.toLowerCase());
        if (field == null) {
          continue;
        }
        Object value = field.get(obj);
        selectStatement.setObject(parameterName, value);
      }
    }

    return selectStatement;
  }

  /**
   * データベースのINSERT文を生成します。
   *
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getInsertStatement() throws SQLException, IllegalArgumentException, IllegalAccessException {
    try (
        Connection cn = DataSource.getConnection();
        ) {
      return getInsertStatement(cn, obj);
    }
  }

  /**
   * データベースのINSERT文を生成します。
   * パラメータ付き文を生成する場合はこのメソッドを使ってください。
   *
   * @param obj パラメータが値をもつオブジェクト
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getInsertStatement(Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    try (
        Connection cn = DataSource.getConnection();
        ) {
      return getInsertStatement(cn, obj);
    }
  }

  /**
   * データベースのINSERT文を生成します。
   *
   * @param cn {@link Connection}
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getInsertStatement(Connection cn) throws SQLException, IllegalArgumentException, IllegalAccessException {
    return getInsertStatement(cn, obj);
  }

  /**
   * データベースのINSERT文を生成します。
   *
   * @param cn {@link Connection}
   * @param obj パラメータ値をもつオブジェクト
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getInsertStatement(Connection cn, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    if (insertStatement == null) {
      String sql = cacheInsertStatements.get(cls);
      if (sql == null) {
        String tableName = null;
        if (obj instanceof Table) {
          tableName = ((Table) obj).getTableName();
        }
        // DatabaseMetaDataを得る
        DatabaseMetaData md = cn.getMetaData();
        // Statementを生成する
        NamedParameterStatement npst = StatementBuilder
            .getInstance(md).createInsertStatement(md, cls, tableName);

        sql = npst.getOriginalSql();
        cacheInsertStatements.put(cls, sql);
        insertStatement = npst;
      } else {
        insertStatement = new NamedParameterStatement(sql);
      }
    }

    // パラメータをセットする
    insertStatement.clearParameters();
    if (obj != null) {
      if (cls.isInstance(obj) == false) {
        throw new IllegalArgumentException();
      }
      Map<String, Field> fields = getFields(cls);
      for (String parameterName : insertStatement.getParameterNames()) {
        Field field = fields.get(parameterName.toLowerCase());
        if (field == null) {
          continue;
        }
        Object value = field.get(obj);
        insertStatement.setObject(parameterName, value);
      }
    }

    return insertStatement;
  }

  /**
   * データベースのUPDATE文を生成します。
   *
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getUpdateStatement() throws SQLException, IllegalArgumentException, IllegalAccessException {
    try (
        Connection cn = DataSource.getConnection();
        ) {
      return getUpdateStatement(cn, obj);
    }
  }

  /**
   * データベースのUPDATE文を生成します。
   * パラメータ付き文を生成する場合はこのメソッドを使ってください。
   *
   * @param obj パラメータが値をもつオブジェクト
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getUpdateStatement(Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    try (
        Connection cn = DataSource.getConnection();
        ) {
      return getUpdateStatement(cn, obj);
    }
  }

  /**
   * データベースのUPDATE文を生成します。
   *
   * @param cn {@link Connection}
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getUpdateStatement(Connection cn) throws SQLException, IllegalArgumentException, IllegalAccessException {
    return getUpdateStatement(cn, obj);
  }

  /**
   * データベースのUPDATE文を生成します。
   *
   * @param cn {@link Connection}
   * @param obj パラメータ値をもつオブジェクト
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getUpdateStatement(Connection cn, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    if (updateStatement == null) {
      String sql = cacheUpdateStatements.get(cls);
      if (sql == null) {
        String tableName = null;
        if (obj instanceof Table) {
          tableName = ((Table) obj).getTableName();
        }
        // DatabaseMetaDataを得る
        DatabaseMetaData md = cn.getMetaData();
        // Statementを生成する
        NamedParameterStatement npst = StatementBuilder
            .getInstance(md).createUpdateStatement(md, cls, tableName);

        sql = npst.getOriginalSql();
        if (npst.hasRowVersionColumn) {
          cacheRowVersionStatements.add(sql);
        }
        cacheUpdateStatements.put(cls, sql);
        updateStatement = npst;
      } else {
        updateStatement = new NamedParameterStatement(sql);
        updateStatement.hasRowVersionColumn = cacheRowVersionStatements.contains(sql);
      }
    }

    // パラメータをセットする
    updateStatement.clearParameters();
    if (obj != null) {
      if (cls.isInstance(obj) == false) {
        throw new IllegalArgumentException();
      }
      Map<String, Field> fields = getFields(cls);
      for (String parameterName : updateStatement.getParameterNames()) {
        Field field = fields.get(parameterName.toLowerCase());
        if (field == null) {
          continue;
        }
        Object value = field.get(obj);
        updateStatement.setObject(parameterName, value);
      }
    }

    return updateStatement;
  }

  /**
   * データベースのDELETE文を生成します。
   *
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getDeleteStatement() throws SQLException, IllegalArgumentException, IllegalAccessException {
    try (
        Connection cn = DataSource.getConnection();
        ) {
      return getDeleteStatement(cn, obj);
    }
  }

  /**
   * データベースのDELETE文を生成します。
   * パラメータ付き文を生成する場合はこのメソッドを使ってください。
   *
   * @param obj パラメータが値をもつオブジェクト
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getDeleteStatement(Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    try (
        Connection cn = DataSource.getConnection();
        ) {
      return getDeleteStatement(cn, obj);
    }
  }

  /**
   * データベースのDELETE文を生成します。
   *
   * @param cn {@link Connection}
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getDeleteStatement(Connection cn) throws SQLException, IllegalArgumentException, IllegalAccessException {
    return getDeleteStatement(cn, obj);
  }

  /**
   * データベースのDELETE文を生成します。
   *
   * @param cn {@link Connection}
   * @param obj パラメータ値をもつオブジェクト
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getDeleteStatement(Connection cn, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    if (deleteStatement == null) {
      String sql = cacheDeleteStatements.get(cls);
      if (sql == null) {
        String tableName = null;
        if (obj instanceof Table) {
          tableName = ((Table) obj).getTableName();
        }
        // DatabaseMetaDataを得る
        DatabaseMetaData md = cn.getMetaData();
        // Statementを生成する
        NamedParameterStatement npst = StatementBuilder
            .getInstance(md).createDeleteStatement(md, cls, tableName);

        sql = npst.getOriginalSql();
        if (npst.hasRowVersionColumn) {
          cacheRowVersionStatements.add(sql);
        }
        cacheDeleteStatements.put(cls, sql);
        deleteStatement = npst;
      } else {
        deleteStatement = new NamedParameterStatement(sql);
        deleteStatement.hasRowVersionColumn = cacheRowVersionStatements.contains(sql);
      }
    }

    // パラメータをセットする
    deleteStatement.clearParameters();
    if (obj != null) {
      if (cls.isInstance(obj) == false) {
        throw new IllegalArgumentException();
      }
      Map<String, Field> fields = getFields(cls);
      for (String parameterName : deleteStatement.getParameterNames()) {
        Field field = fields.get(parameterName.toLowerCase());
        if (field == null) {
          continue;
        }
        Object value = field.get(obj);
        deleteStatement.setObject(parameterName, value);
      }
    }

    return deleteStatement;
  }

  /**
   * データベースのMERGE文を生成します。
   *
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getMergeStatement() throws SQLException, IllegalArgumentException, IllegalAccessException {
    try (
        Connection cn = DataSource.getConnection();
        ) {
      return getMergeStatement(cn, obj);
    }
  }

  /**
   * データベースのMERGE文を生成します。
   * パラメータ付き文を生成する場合はこのメソッドを使ってください。
   *
   * @param obj パラメータが値をもつオブジェクト
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getMergeStatement(Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    try (
        Connection cn = DataSource.getConnection();
        ) {
      return getMergeStatement(cn, obj);
    }
  }

  /**
   * データベースのMERGE文を生成します。
   *
   * @param cn {@link Connection}
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getMergeStatement(Connection cn) throws SQLException, IllegalArgumentException, IllegalAccessException {
    return getMergeStatement(cn, obj);
  }

  /**
   * データベースのMERGE文を生成します。
   *
   * @param cn {@link Connection}
   * @param obj パラメータ値をもつオブジェクト
   * @return NamedParameterStatement
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  public NamedParameterStatement getMergeStatement(Connection cn, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    if (mergeStatement == null) {
      String sql = cacheMergeStatements.get(cls);
      if (sql == null) {
        String tableName = null;
        if (obj instanceof Table) {
          tableName = ((Table) obj).getTableName();
        }
        // DatabaseMetaDataを得る
        DatabaseMetaData md = cn.getMetaData();
        // Statementを生成する
        NamedParameterStatement npst = StatementBuilder
            .getInstance(md).createMergeStatement(md, cls, tableName);

        sql = npst.getOriginalSql();
        if (npst.hasRowVersionColumn) {
          cacheRowVersionStatements.add(sql);
        }
        cacheMergeStatements.put(cls, sql);
        mergeStatement = npst;
      } else {
        mergeStatement = new NamedParameterStatement(sql);
        mergeStatement.hasRowVersionColumn = cacheRowVersionStatements.contains(sql);
      }
    }

    // パラメータをセットする
    mergeStatement.clearParameters();
    if (obj != null) {
      if (cls.isInstance(obj) == false) {
        throw new IllegalArgumentException();
      }
      Map<String, Field> fields = getFields(cls);
      for (String parameterName : mergeStatement.getParameterNames()) {
        Field field = fields.get(parameterName.toLowerCase());
        if (field == null) {
          continue;
        }
        Object value = field.get(obj);
        mergeStatement.setObject(parameterName, value);
      }
    }

    return mergeStatement;
  }

  /**
   * SELECT文を実行して検索した結果をもつキャッシュ行セットを返します。
   *
   * @param transaction {@link Transaction}
   * @param cls 検索するデータベース表を表現するクラス
   * @return SELECT結果をもつキャッシュ行セット
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static CachedRowSet select(Transaction transaction, Connection cn, Class<?> cls) throws SQLException, IllegalArgumentException, IllegalAccessException {
    if (cls == null) throw new IllegalArgumentException();
    String tableName = getTableName(cn, cls);
    return select(transaction, cn, tableName, (Object) null);
  }

  /**
   * SELECT文を実行して検索した結果をもつキャッシュ行セットを返します。
   *
   * @param cn
   * @param obj 検索する表とデータベース表を表現するオブジェクト
   * @return SELECT結果をもつキャッシュ行セット
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static CachedRowSet select(Transaction transaction, Connection cn, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    if (obj == null) throw new IllegalArgumentException();
    String tableName = getTableName(cn, obj.getClass());
    // A Table object's own name overrides the one found from the class name. The class-based
    // lookup and its cache entry still happen first.
    if (obj instanceof Table) {
      tableName = ((Table) obj).getTableName();
    }
    return select(transaction, cn, tableName, obj);
  }

  /**
   * SELECT文を実行して検索した結果をもつキャッシュ行セットを返します。
   *
   * @param cn
   * @param cls 検索するデータベース表を表現するクラス
   * @param obj 検索する表とデータベース表を表現するオブジェクト
   * @return SELECT結果をもつキャッシュ行セット
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static CachedRowSet select(Transaction transaction, Connection cn, Class<?> cls, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    if (cls == null) throw new IllegalArgumentException();
    String tableName = getTableName(cn, cls);
    return select(transaction, cn, tableName, obj);
  }

  /**
   * SELECT文を実行して検索した結果をもつキャッシュ行セットを返します。
   * パラメータ付き文を実行する場合はこのメソッドを使ってください。
   *
   * @param cn
   * @param tableName 検索する表の名前
   * @param obj 検索する表とデータベース表を表現するオブジェクト
   * @return SELECT結果をもつキャッシュ行セット
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static CachedRowSet select(Transaction transaction, Connection cn, String tableName, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    if (tableName == null) throw new IllegalArgumentException();
    // With no object, an anonymous Table subclass supplies a class for the statement cache and the
    // builder, while the name itself travels in tableName. Every call without an object uses that
    // same anonymous class; the SELECT cache is keyed by the table name as well, so each table
    // keeps its own statement.
    @SuppressWarnings("serial")
    Class<?> cls = (obj != null) ? obj.getClass() : new Table(tableName) {
    }.getClass();

    // A new ORMapper is made per call, so only the static SQL cache carries over between calls.
    NamedParameterStatement npst = new ORMapper(cls).getSelectStatement(cn, tableName, obj);
    PreparedStatement st = cn.prepareStatement(npst.getSql());
    for (NamedParameter parameter : npst.getParameters()) {
      parameter.applyTo(st);
    }
    // SQL text is captured for the handler only when the transaction's data source has one.
    SqlExecutionHandler sqlExecutionHandler = (transaction != null) ?
        transaction.getDataSource().getSqlExecutionHandler() : null;
    Sql dump =
        (sqlExecutionHandler != null) ? SqlExecutionUtil.createSql(npst) : null;
    return SqlExecutionUtil.executeQueryAndPopulate(transaction, st, dump);
  }

  /**
   * INSERT文を実行して新しい行を挿入します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param obj 挿入する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int insert(Transaction transaction, Connection cn, Object obj) throws SQLException, IllegalArgumentException, IllegalAccessException {
    // obj must not be null. A null element is skipped, the result is empty, and r[0] throws
    // ArrayIndexOutOfBoundsException.
    int[] r = insert(transaction, cn, new Object[] { obj });
    return r[0];
  }

  /**
   * INSERT文をバッチ実行して新しい行を挿入します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param objects 挿入する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int[] insert(Transaction transaction, Connection cn, Object... objects) throws SQLException, IllegalArgumentException, IllegalAccessException {
    if (objects == null) throw new IllegalArgumentException();

    PreparedStatement st = null;
    NamedParameterStatement nps = null;
    Class<?> prevClass = null;
    int batchCount = 0;
    List<Integer > results = new ArrayList<Integer>();
    // Without a transaction there is no handler, and no SQL text is kept for the batch.
    SqlExecutionHandler sqlExecutionHandler = (transaction != null) ?
        transaction.getDataSource().getSqlExecutionHandler() : null;
    List<Sql> dumps = new ArrayList<Sql>();

    try {
      for (Object obj : objects) {
        // Null elements are skipped, so the returned counts can be fewer than the inputs. Their
        // positions then no longer line up with the array.
        if (obj == null) {
          continue;
        }
        // Prepared Statementが異なる場合は、クリアとバッチを実行する
        if (batchCount > 0 && obj.getClass() != prevClass) {
          int[] r = SqlExecutionUtil.executeBatch(transaction, st, dumps);
          st.close();
          st = null;
          dumps.clear();
          // 影響を受けた行数をコピー（すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです）
          for (int i = 0; i < r.length; i++) {
            results.add(r[i]);
          }
          batchCount = 0;
        }
        // A PreparedStatement is prepared only for the first object and after each flush.
        // Consecutive objects of one class share it and its nps.
        if (st == null) {
          nps = new ORMapper(obj).getInsertStatement(cn);
          st = cn.prepareStatement(nps.getSql());
        }
        // パラメータをセットする
        nps.clearParameters();
        Map<String, Object> parameters = createParameters(obj, nps.getParameterNames());
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
          nps.setObject(parameter.getKey(), parameter.getValue());
        }
        // バッチに追加する
        st.clearParameters();
        for (NamedParameter parameter : nps.getParameters()) {
          parameter.applyTo(st);
        }
        st.addBatch();
        if (sqlExecutionHandler != null) {
          dumps.add(SqlExecutionUtil.createSql(nps));
        }
        batchCount++;
        // 処理したクラス情報を更新する
        prevClass = obj.getClass();
      }
      // バッチ実行する
      if (batchCount > 0) {
        int[] r = SqlExecutionUtil.executeBatch(transaction, st, dumps);
        // 影響を受けた行数をコピー（すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです）
        for (int i = 0; i < r.length; i++) {
          results.add(r[i]);
        }
      }
    }
    finally {
      // Statementを閉じる
      if (st != null) {
        st.close();
      }
    }

    // 結果を返す
    int[] r = new int[results.size()];
    for (int i = 0; i < results.size(); i++) {
      r[i] = results.get(i);
    }
    return r;
  }

  /**
   * INSERT文をバッチ実行して新しい行を挿入します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param objects 挿入する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int[] insert(Transaction transaction, Connection cn, Collection<?> objects) throws SQLException, IllegalArgumentException, IllegalAccessException {
    return insert(transaction, cn, objects.toArray());
  }

  /**
   * UPDATE文を実行して行を更新します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param obj 更新する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws OptimisticConcurrencyException
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int update(Transaction transaction, Connection cn, Object obj) throws OptimisticConcurrencyException, SQLException, IllegalArgumentException, IllegalAccessException {
    int[] r = update(transaction, cn, new Object[] { obj });
    return r[0];
  }

  /**
   * UPDATE文をバッチ実行して行を更新します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param objects 更新する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws OptimisticConcurrencyException
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int[] update(Transaction transaction, Connection cn, Object... objects)
      throws OptimisticConcurrencyException, SQLException, IllegalArgumentException, IllegalAccessException {
    if (objects == null) throw new IllegalArgumentException();

    PreparedStatement st = null;
    NamedParameterStatement nps = null;
    Class<?> prevClass = null;
    int batchCount = 0;
    List<Integer > results = new ArrayList<Integer>();
    SqlExecutionHandler sqlExecutionHandler = (transaction != null) ?
        transaction.getDataSource().getSqlExecutionHandler() : null;
    List<Sql> dumps = new ArrayList<Sql>();

    try {
      boolean[] hasRowVersion = new boolean[objects.length];

      for (Object obj : objects) {
        if (obj == null) {
          continue;
        }
        // Prepared Statementが異なる場合は、クリアとバッチを実行する
        if (batchCount > 0 && obj.getClass() != prevClass) {
          int[] r = SqlExecutionUtil.executeBatch(transaction, st, dumps);

          st.close();
          st = null;
          dumps.clear();
          // 影響を受けた行数をコピー（すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです）
          for (int i = 0; i < r.length; i++) {
            // 楽観排他の例外をスローする
            if (hasRowVersion[i]) {
              // A count of 0 on a statement that checks a row-version column means no row matched
              // the key and version, and this is treated as a concurrent change. The batch has
              // already run when this is thrown. Earlier batches for other classes have also run,
              // and the counts gathered so far are not returned.
              if (r[i] == 0) {
                throw new OptimisticConcurrencyException(OptimisticConcurrencyException.Op.Update);
              }
            }
            results.add(r[i]);
          }

          batchCount = 0;
          // Fresh flags for the next class, because batch positions restart at 0 together with
          // batchCount.
          hasRowVersion = new boolean[objects.length];
        }
        if (st == null) {
          nps = new ORMapper(obj).getUpdateStatement(cn);
          st = cn.prepareStatement(nps.getSql());
        }
        // パラメータをセットする
        nps.clearParameters();
        Map<String, Object> parameters = createParameters(obj, nps.getParameterNames());
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
          nps.setObject(parameter.getKey(), parameter.getValue());
        }
        // バッチに追加する
        st.clearParameters();
        for (NamedParameter parameter : nps.getParameters()) {
          parameter.applyTo(st);
        }
        st.addBatch();
        if (sqlExecutionHandler != null) {
          dumps.add(SqlExecutionUtil.createSql(nps));
        }
        // Flags are indexed by position within the current batch, in the same order the statements
        // were added. So hasRowVersion[i] and the count r[i] refer to the same object. The array
        // is sized to objects.length, so it cannot overflow however long a run of one class gets.
        hasRowVersion[batchCount] = nps.hasRowVersionColumn;
        batchCount++;
        // 処理したクラス情報を更新する
        prevClass = obj.getClass();
      }
      // バッチ実行する
      if (batchCount > 0) {
        int[] r = SqlExecutionUtil.executeBatch(transaction, st, dumps);

        // 影響を受けた行数をコピー（すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです）
        for (int i = 0; i < r.length; i++) {
          // 楽観排他の例外をスローする
          if (hasRowVersion[i]) {
            if (r[i] == 0) {
              throw new OptimisticConcurrencyException(OptimisticConcurrencyException.Op.Update);
            }
          }
          results.add(r[i]);
        }
      }
    }
    finally {
      // Statementを閉じる
      if (st != null) {
        st.close();
      }
    }

    // 結果を返す
    int[] r = new int[results.size()];
    for (int i = 0; i < results.size(); i++) {
      r[i] = results.get(i);
    }
    return r;
  }

  /**
   * UPDATE文をバッチ実行して行を更新します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param objects 更新する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws OptimisticConcurrencyException
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int[] update(Transaction transaction, Connection cn, Collection<?> objects)
      throws OptimisticConcurrencyException, SQLException, IllegalArgumentException, IllegalAccessException {
    return update(transaction, cn, objects.toArray());
  }

  /**
   * DELETE文を実行して削除する行を行セットの基底テーブルから削除します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param obj 削除する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws OptimisticConcurrencyException
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int delete(Transaction transaction, Connection cn, Object obj) throws OptimisticConcurrencyException, SQLException, IllegalArgumentException, IllegalAccessException {
    int[] r = delete(transaction, cn, new Object[] { obj });
    return r[0];
  }

  /**
   * DELETE文をバッチ実行して削除する行を行セットの基底テーブルから削除します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param objects 削除する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws OptimisticConcurrencyException
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int[] delete(Transaction transaction, Connection cn, Object... objects)
      throws OptimisticConcurrencyException, SQLException, IllegalArgumentException, IllegalAccessException {
    if (objects == null) throw new IllegalArgumentException();

    PreparedStatement st = null;
    NamedParameterStatement nps = null;
    Class<?> prevClass = null;
    int batchCount = 0;
    List<Integer > results = new ArrayList<Integer>();
    SqlExecutionHandler sqlExecutionHandler = (transaction != null) ?
        transaction.getDataSource().getSqlExecutionHandler() : null;
    List<Sql> dumps = new ArrayList<Sql>();

    try {
      boolean[] hasRowVersion = new boolean[objects.length];

      for (Object obj : objects) {
        if (obj == null) {
          continue;
        }
        // Prepared Statementが異なる場合は、クリアとバッチを実行する
        if (batchCount > 0 && obj.getClass() != prevClass) {
          int[] r = SqlExecutionUtil.executeBatch(transaction, st, dumps);

          st.close();
          st = null;
          dumps.clear();
          // 影響を受けた行数をコピー（すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです）
          for (int i = 0; i < r.length; i++) {
            // 楽観排他の例外をスローする
            if (hasRowVersion[i]) {
              if (r[i] == 0) {
                throw new OptimisticConcurrencyException(OptimisticConcurrencyException.Op.Delete);
              }
            }
            results.add(r[i]);
          }

          batchCount = 0;
          hasRowVersion = new boolean[objects.length];
        }
        if (st == null) {
          nps = new ORMapper(obj).getDeleteStatement(cn);
          st = cn.prepareStatement(nps.getSql());
        }
        // パラメータをセットする
        nps.clearParameters();
        Map<String, Object> parameters = createParameters(obj, nps.getParameterNames());
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
          nps.setObject(parameter.getKey(), parameter.getValue());
        }
        // バッチに追加する
        st.clearParameters();
        for (NamedParameter parameter : nps.getParameters()) {
          parameter.applyTo(st);
        }
        st.addBatch();
        if (sqlExecutionHandler != null) {
          dumps.add(SqlExecutionUtil.createSql(nps));
        }
        hasRowVersion[batchCount] = nps.hasRowVersionColumn;
        batchCount++;
        // 処理したクラス情報を更新する
        prevClass = obj.getClass();
      }
      // バッチ実行する
      if (batchCount > 0) {
        int[] r = SqlExecutionUtil.executeBatch(transaction, st, dumps);

        // 影響を受けた行数をコピー（すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです）
        for (int i = 0; i < r.length; i++) {
          // 楽観排他の例外をスローする
          if (hasRowVersion[i]) {
            if (r[i] == 0) {
              throw new OptimisticConcurrencyException(OptimisticConcurrencyException.Op.Delete);
            }
          }
          results.add(r[i]);
        }
      }
    }
    finally {
      // Statementを閉じる
      if (st != null) {
        st.close();
      }
    }

    // 結果を返す
    int[] r = new int[results.size()];
    for (int i = 0; i < results.size(); i++) {
      r[i] = results.get(i);
    }
    return r;
  }

  /**
   * DELETE文をバッチ実行して削除する行を行セットの基底テーブルから削除します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param objects 削除する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws OptimisticConcurrencyException
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int[] delete(Transaction transaction, Connection cn, Collection<?> objects)
      throws OptimisticConcurrencyException, SQLException, IllegalArgumentException, IllegalAccessException {
    return delete(transaction, cn, objects.toArray());
  }

  /**
   * MERGE文を実行して新しい行を挿入・更新します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param obj 挿入・更新する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws OptimisticConcurrencyException
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int merge(Transaction transaction, Connection cn, Object obj) throws OptimisticConcurrencyException, SQLException, IllegalArgumentException, IllegalAccessException {
    int[] r = merge(transaction, cn, new Object[] { obj });
    return r[0];
  }

  /**
   * MERGE文をバッチ実行して新しい行を挿入・更新します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param objects 挿入・更新する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws OptimisticConcurrencyException
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int[] merge(Transaction transaction, Connection cn, Object... objects)
      throws OptimisticConcurrencyException, SQLException, IllegalArgumentException, IllegalAccessException {
    if (objects == null) throw new IllegalArgumentException();

    PreparedStatement st = null;
    NamedParameterStatement nps = null;
    Class<?> prevClass = null;
    int batchCount = 0;
    List<Integer > results = new ArrayList<Integer>();
    SqlExecutionHandler sqlExecutionHandler = (transaction != null) ?
        transaction.getDataSource().getSqlExecutionHandler() : null;
    List<Sql> dumps = new ArrayList<Sql>();

    try {
      boolean[] hasRowVersion = new boolean[objects.length];

      for (Object obj : objects) {
        if (obj == null) {
          continue;
        }
        // Prepared Statementが異なる場合は、クリアとバッチを実行する
        if (batchCount > 0 && obj.getClass() != prevClass) {
          int[] r = SqlExecutionUtil.executeBatch(transaction, st, dumps);

          st.close();
          st = null;
          dumps.clear();
          // 影響を受けた行数をコピー（すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです）
          for (int i = 0; i < r.length; i++) {
            // 楽観排他の例外をスローする
            if (hasRowVersion[i]) {
              if (r[i] == 0) {
                throw new OptimisticConcurrencyException(OptimisticConcurrencyException.Op.Update);
              }
            }
            results.add(r[i]);
          }

          batchCount = 0;
          hasRowVersion = new boolean[objects.length];
        }
        if (st == null) {
          nps = new ORMapper(obj).getMergeStatement(cn);
          st = cn.prepareStatement(nps.getSql());
        }
        // パラメータをセットする
        nps.clearParameters();
        Map<String, Object> parameters = createParameters(obj, nps.getParameterNames());
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
          nps.setObject(parameter.getKey(), parameter.getValue());
        }
        // バッチに追加する
        st.clearParameters();
        for (NamedParameter parameter : nps.getParameters()) {
          parameter.applyTo(st);
        }
        st.addBatch();
        if (sqlExecutionHandler != null) {
          dumps.add(SqlExecutionUtil.createSql(nps));
        }
        hasRowVersion[batchCount] = nps.hasRowVersionColumn;
        batchCount++;
        // 処理したクラス情報を更新する
        prevClass = obj.getClass();
      }
      // バッチ実行する
      if (batchCount > 0) {
        int[] r = SqlExecutionUtil.executeBatch(transaction, st, dumps);

        // 影響を受けた行数をコピー（すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです）
        for (int i = 0; i < r.length; i++) {
          // 楽観排他の例外をスローする
          if (hasRowVersion[i]) {
            if (r[i] == 0) {
              throw new OptimisticConcurrencyException(OptimisticConcurrencyException.Op.Update);
            }
          }
          results.add(r[i]);
        }
      }
    }
    finally {
      // Statementを閉じる
      if (st != null) {
        st.close();
      }
    }

    // 結果を返す
    int[] r = new int[results.size()];
    for (int i = 0; i < results.size(); i++) {
      r[i] = results.get(i);
    }
    return r;
  }

  /**
   * MERGE文をバッチ実行して新しい行を挿入・更新します。
   *
   * @param transaction {@link Transaction}
   * @param cn {@link Connection}
   * @param objects 挿入・更新する行の値をもつエンティティクラスのインスタンス
   * @return 行セット内の影響を受けた行数。すべての行セットで影響を受けた行数は、1、0、または SUCCESS_NO_INFO のいずれかです。
   * @throws OptimisticConcurrencyException
   * @throws SQLException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static int[] merge(Transaction transaction, Connection cn, Collection<?> objects) throws OptimisticConcurrencyException, SQLException, IllegalArgumentException, IllegalAccessException {
    return merge(transaction, cn, objects.toArray());
  }



  /* (非 Javadoc)
   * パラメータ名に対応するフィールドの値を取得します。
   *
   * @param obj
   * @param parameterNames
   * @return 列の値
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  protected static Map<String, Object> createParameters(Object obj, Set<String> parameterNames) throws IllegalArgumentException, IllegalAccessException {
    if (obj == null) throw new IllegalArgumentException();
    // Entries follow the order of parameterNames. Names with no matching field are left out rather
    // than mapped to null, while null field values are kept as null.
    Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    // フィールド一覧を取得する
    Map<String, Field> fields = getFields(obj.getClass());
    // 列に該当するフィールドを取得する
    for (String parameterName : parameterNames) {
      Field field = fields.get(parameterName.toLowerCase());
      if (field == null) {
        continue;
      }
      Object value = field.get(obj);
      parameters.put(parameterName, value);
    }
    return parameters;
  }

  /* (非 Javadoc)
   * クラスにあった表の名前を特定して取得します。
   *
   * @param cls
   * @return 表の名前
   * @throws SQLException
   */
  protected static String getTableName(Connection cn, Class<?> cls) throws SQLException {
    // Cached per class for the life of the JVM. Tables created or renamed later are not seen for a
    // class already resolved.
    String tableName = cacheTableNames.get(cls);
    if (tableName == null) {
      // 存在する表一覧を取得する
      Map<String, String> tableNames = new HashMap<String, String>();
      ResultSet rs = null;
      try {
        // 5つの引数を使って getTables() を実行したときに得られるカラムは以下のとおり。
        //  TABLE_CAT String => テーブルカタログ名 (null の可能性あり)
        //  TABLE_SCHEM String => テーブルスキーマ名 (null の可能性あり)
        //  TABLE_NAME String => テーブル名
        //  TABLE_TYPE String => テーブルタイプ。通常は、"TABLE", "VIEW", "SYSTEM TABLE",
        //    "GLOBAL TEMPORARY", "LOCAL TEMPORARY", "ALIAS", "SYNONYM" のいずれか。
        //  REMARKS String => テーブルについての解説 (null の可能性あり)
        rs = cn.getMetaData().getTables(null, null, null, new String[] { "TABLE"});
        // Lists only objects of type TABLE across every catalog and schema the connection can see;
        // views never match. Keys are lowercased, so when names collide across schemas or differ
        // only in case, the last one listed wins.
        while (rs.next()) {
          String s = rs.getString("TABLE_NAME");
          tableNames.put(s.toLowerCase(), s);
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
      }
      // クラスにあった表の名前を探す
      for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
        // Tries the simple name of the class, then of each superclass, ignoring case, and the
        // first hit wins. Example: for SpecialOrder extends Order, with only a table "ORDER"
        // present, the result is "ORDER" in the database's own case.
        String s = c.getSimpleName();
        if (tableNames.containsKey(s.toLowerCase())) {
          tableName = tableNames.get(s.toLowerCase());
          break;
        }
      }
      // キャッシュに格納する
      // A class that names no table is not cached, so it is looked up again next time.
      if (tableName != null) {
        cacheTableNames.put(cls, tableName);
      }

      return tableName;
    }
    return tableName;
  }

  /**
   * 列一覧を取得します。（配列の先頭の「0」は「""」で埋めます）
   *
   * @param md
   * @return 列名の配列
   * @throws SQLException
   */
  protected static String[] getColumnNames(ResultSetMetaData md) throws SQLException {
    List<String> names = new ArrayList<String>();
    // Slot 0 is padding so that index i matches the 1-based JDBC column number.
    names.add("");

    int columnCount = md.getColumnCount();
    for (int i = 1; i <= columnCount; i++) {
      String name = md.getColumnLabel(i);
      // The label carries an "AS" alias, so aliases map to fields. The plain name is the fallback.
      // A column with neither gets "", which matches no field.
      if (name == null || name.length() == 0) {
        name = md.getColumnName(i);
      }
      if (name == null || name.length() == 0) {
        name = "";
      }
      names.add(name);
    }

    return names.toArray(new String[0]);
  }

  /**
   * オブジェクトのフィールドを取得します。
   *
   * @param cls
   * @return フィールドのMap&lt;フィールドの名前, フィールド&gt;
   */
  protected static Map<String, Field> getFields(Class<?> cls) {
    Map<String, Field> map = new HashMap<String, Field>();
    // Only fields declared on cls itself are mapped; inherited fields are never read or set.
    // Static fields are included, so a column or parameter with the same name reads or writes
    // them.
    for (Field field : cls.getDeclaredFields()) {
      field.setAccessible(true);
      // Keys are lowercased so that matching ignores case. Two fields differing only in case
      // collide, and the later one in getDeclaredFields order wins, an order the platform does not
      // specify.
      map.put(field.getName().toLowerCase(), field);
    }
    return map;
  }

  /**
   * ResultSetから取得した値をフィールドに格納する形式に変換します。
   *
   * @param rs
   * @param columnIndex 1オリジン
   * @param target
   * @return 変換後の値
   * @throws SQLException
   * @throws ParseException
   */
  protected static Object getValue(ResultSet rs, int columnIndex, Field target) throws SQLException, ParseException {
    return getValue(rs, columnIndex, target.getType());
  }

  /**
   * ResultSetから取得した値をフィールドに格納する形式に変換します。
   *
   * @param rs
   * @param columnIndex 1オリジン
   * @param type
   * @return 変換後の値
   * @throws SQLException
   * @throws ParseException
   */
  protected static Object getValue(ResultSet rs, int columnIndex, Class<?> type) throws SQLException, ParseException {
    Object value = null;
    // Types are matched by exact class. A primitive target gets 0, 0.0 or false for SQL NULL, and
    // its wrapper gets null. Subclasses of the listed types fall through to getObject.
    if (type.equals(byte.class)) {
      value = rs.getByte(columnIndex);
      if (rs.wasNull()) {
        value = (byte)0;
      }
    }
    else if (type.equals(Byte.class)) {
      value = rs.getByte(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(short.class)) {
      value = rs.getShort(columnIndex);
      if (rs.wasNull()) {
        value = (short)0;
      }
    }
    else if (type.equals(Short.class)) {
      value = rs.getShort(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(int.class)) {
      value = rs.getInt(columnIndex);
      if (rs.wasNull()) {
        value = 0;
      }
    }
    else if (type.equals(Integer.class)) {
      value = rs.getInt(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(long.class)) {
      value = rs.getLong(columnIndex);
      if (rs.wasNull()) {
        value = 0L;
      }
    }
    else if (type.equals(Long.class)) {
      value = rs.getLong(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(float.class)) {
      value = rs.getFloat(columnIndex);
      if (rs.wasNull()) {
        value = 0.0f;
      }
    }
    else if (type.equals(Float.class)) {
      value = rs.getFloat(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(double.class)) {
      value = rs.getDouble(columnIndex);
      if (rs.wasNull()) {
        value = 0.0d;
      }
    }
    else if (type.equals(Double.class)) {
      value = rs.getDouble(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(BigDecimal.class)) {
      value = rs.getBigDecimal(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(boolean.class)) {
      value = rs.getBoolean(columnIndex);
      if (rs.wasNull()) {
        value = false;
      }
    }
    else if (type.equals(Boolean.class)) {
      value = rs.getBoolean(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(String.class)) {
      value = rs.getString(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.isArray() && type.getComponentType().equals(byte.class)) {
      value = rs.getBytes(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(Date.class)) {
      // java.util.Date is read through getTimestamp so the time of day is kept.
      final Timestamp ts = rs.getTimestamp(columnIndex);
      if (rs.wasNull()) {
        value = null;
      } else {
        value = new Date(ts.getTime());
      }
    }
    else if (type.equals(java.sql.Date.class)) {
      value = rs.getDate(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(Time.class)) {
      value = rs.getTime(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(Timestamp.class)) {
      value = rs.getTimestamp(columnIndex);
      if (rs.wasNull()) {
        value = null;
      }
    }
    else if (type.equals(LocalDateTime.class)) {
      value = rs.getTimestamp(columnIndex);
      if (rs.wasNull()) {
        value = null;
      } else {
        value = ((Timestamp)value).toLocalDateTime();
      }
    }
    else if (type.equals(LocalDate.class)) {
      value = rs.getDate(columnIndex);
      if (rs.wasNull()) {
        value = null;
      } else {
        value = ((java.sql.Date)value).toLocalDate();
      }
    }
    else if (type.equals(LocalTime.class)) {
      value = rs.getTime(columnIndex);
      if (rs.wasNull()) {
        value = null;
      } else {
        value = ((Time)value).toLocalTime();
      }
    }
    else if (type.equals(OffsetDateTime.class)) {
      // OffsetDateTime and OffsetTime are read as text and parsed by DateTimeParser. The driver's
      // string form must fit its pattern, and text without an offset takes the default raw offset.
      final String s = rs.getString(columnIndex);
      if (rs.wasNull()) {
        value = null;
      } else {
        value = DateTimeParser.parseOffsetDateTime(s);
      }
    }
    else if (type.equals(OffsetTime.class)) {
      final String s = rs.getString(columnIndex);
      if (rs.wasNull()) {
        value = null;
      } else {
        value = DateTimeParser.parseOffsetTime(s);
      }
    }
    else if (type.equals(YearMonth.class)) {
      final java.sql.Date d = rs.getDate(columnIndex);
      if (rs.wasNull()) {
        value = null;
      } else {
        final LocalDate ld = d.toLocalDate();
        // The day is dropped; for example, 2020-01-31 becomes 2020-01.
        value = YearMonth.of(ld.getYear(), ld.getMonth());
      }
    }
    else if (type.isEnum()) {
      String s = rs.getString(columnIndex);
      if (rs.wasNull()) {
        value = null;
      } else {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Class<? extends Enum> cls = type.asSubclass(Enum.class);
        // Enum.valueOf needs the exact, case-sensitive constant name. Any other text throws
        // IllegalArgumentException.
        value = Enum.valueOf(cls, s);
      }
    }
    else {
      // RESULTSETから取得する
      value = rs.getObject(columnIndex);
      // Other types receive the driver's own object unchanged. Field.set then throws
      // IllegalArgumentException if that type does not fit the field.
      if (rs.wasNull()) {
        value = null;
      }
    }

    return value;
  }

  /**
   * オブジェクトを作成します。（リフレクション使用）
   *
   * @param cls オブジェクトのクラス
   * @return オブジェクト
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws IllegalArgumentException
   * @throws InvocationTargetException
   * @throws NoSuchMethodException
   */
  static <T> T createInstance(Class<T> cls)
      throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
    // A local class declared in an instance method or a constructor takes the enclosing instance
    // as a hidden first constructor parameter. null is passed for it, so code in the class that
    // uses the outer instance throws NullPointerException. Local classes in static methods take
    // the no-argument path below.
    if (cls.isLocalClass()) {
      Method enclosingMethod = cls.getEnclosingMethod();
      if (enclosingMethod == null || !Modifier.isStatic(enclosingMethod.getModifiers())) {
        Constructor<?> enclosingConstructor = cls.getEnclosingConstructor();
        if (enclosingConstructor == null || !Modifier.isStatic(enclosingConstructor.getModifiers())) {
          // 非staticなローカルクラスは外側のインスタンスとしてnullを渡して生成する
          Class<?> enclosingClass = cls.getEnclosingClass();
          Constructor<T> constructor = cls.getDeclaredConstructor(enclosingClass);
          constructor.setAccessible(true);
          return constructor.newInstance((Object)null);
        }
      }
    }
    // Otherwise a no-argument constructor is required, and a private one is allowed. Without one,
    // NoSuchMethodException is thrown.
    Constructor<T> constructor = cls.getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

  /**
   * 取得する値がスカラー値 (Scalar value) かどうかを判定します。
   *
   * @param type 型
   * @return スカラー値の場合は真値
   */
  static boolean isScalar(Class<?> type) {
    // Decides between reading column 1 directly and building an entity. Boolean, Character and
    // enum types are not primitive, Number, Date or Temporal, so they return false.
    if (type.isPrimitive()) return true;
    if (type.equals(String.class)) return true;
    if (Number.class.isAssignableFrom(type)) return true;
    if (Date.class.isAssignableFrom(type)) return true;
    if (Temporal.class.isAssignableFrom(type)) return true;
    if (type.isArray() && type.getComponentType().equals(byte.class)) return true;
    return false;
  }

  /**
   * Parts found by DateTimeParser.parse. A null field means that part was absent from the text.
   */
  protected static class ParseResult {
    public Integer year;
    public Integer month;
    public Integer dayOfMonth;
    public Integer hour;
    public Integer minute;
    public Integer second;
    public Integer nanoOfSecond;
    public ZoneOffset offset;
  }

  /**
   * Turns date-time text into OffsetDateTime or OffsetTime for columns that are read as strings.
   */
  protected static class DateTimeParser {
    /**
     * This offset is used when the text carries none. getRawOffset excludes daylight saving, so in
     * a zone on summer time this is the standard offset, not the current one. Example: a raw
     * offset of 32,400,000 ms becomes 32,400 seconds, or +09:00. It is read once when the class is
     * initialised, so later changes to the default time zone are not seen.
     */
    private static final ZoneOffset DEFAULT_OFFSET = ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getRawOffset() / 1000);
    /**
     * Whole-string pattern with two optional parts. The date part is a year of 1 to 4 digits, then
     * a month of 1 or 2 digits, then an optional day, separated by "-" or "/". The year is taken
     * as written, so "20-1-5" is year 20. The time part starts at the beginning of the string or
     * after a space or "T". It has hours and minutes of 1 or 2 digits, optional ":ss" and an
     * optional fraction of 1 to 3 digits. Any remaining text that does not start with ":" or "."
     * becomes the offset. Each part lists the empty alternative first, so an absent part leaves
     * its groups null. Example: "2020/01/05T09:30:15.25+09:00" gives 2020, 1, 5, 9, 30, 15, "25"
     * and "+09:00". "12:30" fills only groups 4 and 5. An empty string matches with every group
     * null.
     */
    private static final Pattern DATETIME = Pattern.compile(
        ""
            + "(?:|(\\d{1,4})[-/](\\d{1,2})(?:|[-/](\\d{1,2})))"
            + "(?:"
            + "|(?:(?:^|[ T])(\\d{1,2}):(\\d{1,2})(?:|(?::(\\d{1,2})))(?:|(?:\\.(\\d{1,3})))(?:|(?:([^:\\.].*))))"
            + ")"
    );
    public static OffsetDateTime parseOffsetDateTime(String string) throws ParseException {
      int year;
      int month;
      int dayOfMonth;
      int hour = 0;
      int minute = 0;
      int second = 0;
      int nanoOfSecond = 0;
      ZoneOffset offset = DEFAULT_OFFSET;

      ParseResult result = parse(string);
      // Year, month and day are all required here. "2020-01" without a day, or a time on its own,
      // raises ParseException.
      if (result.year == null) {
        throw new ParseException(string, 0);
      }
      year = result.year;
      if (result.month == null) {
        throw new ParseException(string, 0);
      }
      month = result.month;
      if (result.dayOfMonth == null) {
        throw new ParseException(string, 0);
      }
      dayOfMonth = result.dayOfMonth;
      // Time of day is optional. A date alone gives midnight at the chosen offset.
      if (result.hour != null) {
        hour = result.hour;
        if (result.minute == null) {
          throw new ParseException(string, 0);
        }
        minute = result.minute;
      }
      if (result.second != null) {
        second = result.second;
      }
      if (result.nanoOfSecond != null) {
        nanoOfSecond = result.nanoOfSecond;
      }
      if (result.offset != null) {
        offset = result.offset;
      }
      // OffsetDateTime.of checks the field ranges. Values the pattern lets through, such as month
      // 13, April 31 or hour 25, throw DateTimeException rather than ParseException.
      return OffsetDateTime.of(year, month, dayOfMonth, hour, minute, second, nanoOfSecond, offset);
    }
    public static OffsetTime parseOffsetTime(String string) throws ParseException {
      // These date defaults exist only so an OffsetDateTime can be built. A date given in the text
      // must still be a valid calendar date even though it is dropped at the end: "2021-02-30
      // 10:00" throws although only 10:00 would be kept.
      int year = 1970;
      int month = 1;
      int dayOfMonth = 1;
      int hour = 0;
      int minute = 0;
      int second = 0;
      int nanoOfSecond = 0;
      ZoneOffset offset = DEFAULT_OFFSET;

      ParseResult result = parse(string);
      if (result.year != null) {
        year = result.year;
      }
      if (result.month != null) {
        month = result.month;
      }
      if (result.dayOfMonth != null) {
        dayOfMonth = result.dayOfMonth;
      }
      if (result.hour == null) {
        throw new ParseException(string, 0);
      }
      hour = result.hour;
      if (result.minute == null) {
        throw new ParseException(string, 0);
      }
      minute = result.minute;
      if (result.second != null) {
        second = result.second;
      }
      if (result.nanoOfSecond != null) {
        nanoOfSecond = result.nanoOfSecond;
      }
      if (result.offset != null) {
        offset = result.offset;
      }
      OffsetDateTime datetime = OffsetDateTime.of(year, month, dayOfMonth, hour, minute, second, nanoOfSecond, offset);

      // Only the time of day and the offset survive; the date is discarded.
      return datetime.toOffsetTime();
    }

    /**
     * The error offset of ParseException is always 0. Integer.parseInt cannot fail on these
     * groups, since each holds 1 to 4 ASCII digits.
     */
    public static ParseResult parse(String string) throws ParseException {
      ParseResult result = new ParseResult();
      Matcher m = DATETIME.matcher(string);
      // The whole string must be consumed by the pattern; anything else raises ParseException.
      if (m.matches()) {
        if (m.group(1) != null) {
          result.year = Integer.parseInt(m.group(1));
        }
        if (m.group(2) != null) {
          result.month = Integer.parseInt(m.group(2));
        }
        if (m.group(3) != null) {
          result.dayOfMonth = Integer.parseInt(m.group(3));
        }
        // By the pattern, group 5 is always present when group 4 is, so minute is read together
        // with hour.
        if (m.group(4) != null) {
          result.hour = Integer.parseInt(m.group(4));
          result.minute = Integer.parseInt(m.group(5));
        }
        if (m.group(6) != null) {
          result.second = Integer.parseInt(m.group(6));
        }
        if (m.group(7) != null) {
          // The fraction has at most 3 digits. Padding it with nine zeros and keeping the first
          // nine turns it into nanoseconds by place value. Example: ".5" gives 500000000, ".25"
          // gives 250000000 and ".123" gives 123000000.
          result.nanoOfSecond = Integer.parseInt((m.group(7)  + "000000000").substring(0, 9));
        }
        if (m.group(8) != null) {
          String tz = m.group(8);
          // A space in place of the sign is read as plus, so " 09:00" becomes "+09:00". Whatever
          // remains goes to ZoneOffset.of, which accepts forms such as "Z", "+9" and "+09:00". For
          // any other text, including a bare "09:00", it throws DateTimeException, not
          // ParseException.
          if (tz.charAt(0) == ' ') {
            tz = "+" + tz.substring(1);
          }
          result.offset = ZoneOffset.of(tz);
        }
      } else {
        throw new ParseException(string, 0);
      }
      return result;
    }
  }
}
