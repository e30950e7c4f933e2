-- Tables the Merchant Server reads and writes (SQL Server; H2 in MSSQLServer mode stands in for it).
-- Running it again starts the tables anew.

-- next id of each table, for Jdbc.getSequence / updateSequence (IsoCmdDB.save of a new record)
drop table if exists sequence_numbers;
create table sequence_numbers (
  table_name varchar(50) not null primary key,
  next_id    int         not null
);
insert into sequence_numbers (table_name, next_id) values ('Batch', 0);

-- transactions saved by IsoCmdDB.save("Batch", ...): one column per IsoCmd field, named as the
-- field's key (b002 = ISO field 2, ...); fields the table lacks are left out of the statement.
-- An update leaves alone a row with reversar <> 0 unless the map has trx_reverse other than "n".
drop table if exists Batch;
create table Batch (
  batchid      int         not null primary key,
  msgid        varchar(4),
  protocolname varchar(30),
  b002 varchar(19), b003 varchar(6),  b004 numeric(12), b007 varchar(10),
  b011 varchar(6),  b012 varchar(6),  b013 varchar(4),  b037 varchar(12),
  b038 varchar(6),  b039 varchar(2),  b041 varchar(8),  b042 varchar(15),
  reversar     int         not null default 0
);

-- rows of b2b.util.log.Log once Log.setDB is on (its table is <log><table> in ServerConfig.xml);
-- a message longer than 250 characters takes several rows, numbered in linea
drop table if exists Log;
create table Log (
  fecha   varchar(8),
  hora    varchar(12),
  tipo    varchar(10),
  nivel   varchar(10),
  thread  varchar(100),
  clase   varchar(200),
  metodo  varchar(100),
  mensaje varchar(250),
  linea   int
);
