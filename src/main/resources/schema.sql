-- Tables the project's own SQL reads and writes, in their plainest form.
create table t_bd_customer (fid bigint primary key, fmasterid bigint default 0, fstatus varchar(1), fcreatetime timestamp, fcreateorgid bigint default 0, fbizpartnerid bigint default 0, finternalcompanyid bigint default 0);
create table t_bd_supplier (fid bigint primary key, fmasterid bigint default 0, fstatus varchar(1), fcreatetime timestamp, fcreateorgid bigint default 0, fbizpartnerid bigint default 0, finternalcompanyid bigint default 0);
create table t_bd_material (fid bigint primary key, fstatus varchar(1), fenable varchar(1), fcreatetime timestamp, fcreateorgid bigint default 0, fbaseunit bigint default 0, fctrlstrategy varchar(1));
